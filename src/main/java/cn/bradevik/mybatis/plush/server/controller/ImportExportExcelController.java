package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.service.excel.ImportExportExcelService;
import cn.bradevik.mybatis.plush.server.vo.Params;

import io.swagger.annotations.Api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "Excel文件导入导出")
@RestController
@RequestMapping("excel")
public class ImportExportExcelController {

    @Autowired
    private ImportExportExcelService importExportExcelService;

    @PostMapping("import")
    public Object importExcel(@RequestPart MultipartFile file, @RequestBody Params params) {
        return null;
    }

}
