/*
 * Exposes read-only query endpoints under "select" that all delegate to SqlOperationService, with
 * each endpoint fixing its SqlMethod so callers only send parameters. Single calls go through run
 * with a Params or PageParams body. The batch variants wrap the same parameter types in
 * BatchParams and go through batchRun with the same SqlMethod values. Results are returned as raw
 * Objects. Because this class sits in the controller package, ResultResponseBodyAdvice wraps them
 * in a Response before they are written.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.service.SqlOperationService;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;
import cn.bradevik.mybatis.plush.server.vo.PageParams;
import cn.bradevik.mybatis.plush.server.vo.Params;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "执行数据库查询批量查询操作")
@RestController
@RequestMapping("select")
public class RunSelectSqlController {

    @Autowired
    private SqlOperationService sqlOperationService;

    @ApiOperation("查询单条数据")
    @PostMapping("findOne")
    public Object findOne(@RequestBody Params params){
        return sqlOperationService.run(params, SqlMethod.findOne);
    }

    @ApiOperation("查询多条数据")
    @PostMapping("findAll")
    public Object findAll(@RequestBody Params params){
        return sqlOperationService.run(params, SqlMethod.findAll);
    }

    @ApiOperation("查询多条数据")
    @PostMapping("findForPage")
    public Object findForPage(@RequestBody PageParams params){
        return sqlOperationService.run(params, SqlMethod.findForPage);
    }


    @ApiOperation("批量查询单条数据")
    @PostMapping("batchFindOne")
    public Object batchFindOne(@RequestBody BatchParams<Params> params){
        return sqlOperationService.batchRun(params, SqlMethod.findOne);
    }


    @ApiOperation("批量查询多条数据")
    @PostMapping("batchFindAll")
    public Object batchFindAll(@RequestBody BatchParams<Params> params){
        return sqlOperationService.batchRun(params, SqlMethod.findAll);
    }

    @ApiOperation("批量查询多条数据")
    @PostMapping("batchFindForPage")
    public Object batchFindForPage(@RequestBody BatchParams<PageParams> params){
        return sqlOperationService.batchRun(params, SqlMethod.findForPage);
    }



}
