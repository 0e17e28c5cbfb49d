/*
 * Imports an uploaded Excel sheet as database rows. The request's params map says which column
 * title feeds which field name, and ImportExportExcelService turns each sheet row into a field
 * map. Every row is then wrapped as one batch item and inserted through
 * SqlOperationService.batchEditRun. All rows share the request's dbFlag and flag, so one upload
 * targets a single definition.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.service.SqlOperationService;
import cn.bradevik.mybatis.plush.server.service.excel.ExcelTitleMapping;
import cn.bradevik.mybatis.plush.server.service.excel.ImportExportExcelService;
import cn.bradevik.mybatis.plush.server.vo.BatchParam;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;
import cn.bradevik.mybatis.plush.server.vo.Params;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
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

    @Autowired
    private SqlOperationService sqlOperationService;

    /**
     * params.params 依次对应 excel 的列，key:字段名称,value:标题名称；每行用 params.flag 新建，在一个事务中
     */
    @PostMapping("import")
    public Object importExcel(@RequestPart MultipartFile file, @RequestPart Params params) throws IOException {
        // Each params entry becomes a field-name to title mapping. Values are stringified, so a
        // numeric title such as 2 becomes "2".
        List<ExcelTitleMapping> titleMappings = params.getParams().entrySet().stream()
                .map(e -> new ExcelTitleMapping(e.getKey(), String.valueOf(e.getValue())))
                .collect(Collectors.toList());
        List<Map<String, Object>> rows;
        // The upload stream is closed as soon as reading finishes, before any SQL runs.
        try (InputStream inputStream = file.getInputStream()) {
            rows = importExportExcelService.read(inputStream, titleMappings);
        }
        // Each row's batch key is its 1-based position in the read rows, so the third row gets key
        // "3". Its params copy dbFlag and flag from the request and carry the row map as values.
        List<BatchParam<Params>> batchParams = IntStream.range(0, rows.size())
                .mapToObj(i -> new BatchParam<Params>().setBatchKey(String.valueOf(i + 1))
                        .setParams(new Params().setDbFlag(params.getDbFlag()).setFlag(params.getFlag()).setParams(rows.get(i))))
                .collect(Collectors.toList());
        // Every row goes through the insert method. An empty sheet yields an empty batch list.
        return sqlOperationService.batchEditRun(new BatchParams<>().setBatchParams(batchParams), SqlMethod.insert);
    }

}
