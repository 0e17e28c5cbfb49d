/*
 * Exposes one GET endpoint that passes an id to LoadMybatisXmlWithDbService.loadXmlById and
 * returns nothing. What gets loaded for that id is decided entirely by the service, and its
 * IOException propagates to the caller.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.service.LoadMybatisXmlWithDbService;

import io.swagger.annotations.Api;

import java.io.IOException;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "加载xml")
@RestController
@RequestMapping("loadXml")
public class LoadMybatisXmlWithDbController {

    private final LoadMybatisXmlWithDbService loadMybatisXmlWithDbService;

    public LoadMybatisXmlWithDbController(LoadMybatisXmlWithDbService loadMybatisXmlWithDbService) {
        this.loadMybatisXmlWithDbService = loadMybatisXmlWithDbService;
    }

    @GetMapping("loadXmlById")
    public void loadXmlById(String id) throws IOException {
        // id is bound from the request parameter of the same name and is null when that parameter
        // is absent.
        loadMybatisXmlWithDbService.loadXmlById(id);
    }
}
