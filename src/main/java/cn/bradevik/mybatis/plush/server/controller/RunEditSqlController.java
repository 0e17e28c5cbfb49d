/*
 * Exposes single and batch insert, update and delete endpoints. Each passes the request body
 * straight to SqlOperationService with the matching SqlMethod, leaving how SQL is built and run to
 * the service. Single calls use run with one Params, and batch calls use batchEditRun with a
 * BatchParams list.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.service.SqlOperationService;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;
import cn.bradevik.mybatis.plush.server.vo.Params;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "执行数据库编辑或批量编辑类型操作")
@RestController
@RequestMapping("edit")
public class RunEditSqlController {

    @Autowired
    private SqlOperationService sqlOperationService;

    @ApiOperation("数据更新")
    @PostMapping("update")
    public Object update(@RequestBody Params params) {
        // The result of run is returned unchanged as the response body.
        return sqlOperationService.run(params, SqlMethod.update);
    }

    @ApiOperation("数据新建")
    @PostMapping("insert")
    public Object insert(@RequestBody Params params) {
        return sqlOperationService.run(params, SqlMethod.insert);
    }

    @ApiOperation("数据删除")
    @PostMapping("del")
    public Object del(@RequestBody Params params) {
        return sqlOperationService.run(params, SqlMethod.del);
    }

    @ApiOperation("数据更新")
    @PostMapping("batchUpdate")
    public Object batchUpdate(@RequestBody BatchParams<Params> params) {
        // batchEditRun receives the whole BatchParams list. The Excel import endpoint calls this
        // same method with SqlMethod.insert.
        return sqlOperationService.batchEditRun(params, SqlMethod.update);
    }

    @ApiOperation("数据新建")
    @PostMapping("batchInsert")
    public Object batchInsert(@RequestBody BatchParams<Params> params) {
        return sqlOperationService.batchEditRun(params, SqlMethod.insert);
    }

    @ApiOperation("数据删除")
    @PostMapping("batchDel")
    public Object batchDel(@RequestBody BatchParams<Params> params) {
        return sqlOperationService.batchEditRun(params, SqlMethod.del);
    }

}
