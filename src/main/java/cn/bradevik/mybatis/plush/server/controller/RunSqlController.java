/*
 * Runs a caller-ordered batch of SQL operations by handing the BatchParams to
 * BatchOperationService, together with sqlOperationService::run as the operation to apply. The two
 * endpoints differ only in which BatchOperationService method they call and in the bound on the
 * parameter type. The transactional path requires PageParams elements.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.service.BatchOperationService;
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

@Api(tags = "通过控制方法顺序操作数据库")
@RestController
@RequestMapping("run")
public class RunSqlController {

    @Autowired
    private BatchOperationService batchOperationService;

    @Autowired
    private SqlOperationService sqlOperationService;

    /**
     * 这里提供通过控制方法顺序的执行,未事物,无数据更新的操作可使用
     *
     * @param batchParams 执行批次参数
     * @return 批次执行结果
     */
    @ApiOperation("可以通过控制方法顺序的执行,未事物,无数据更新的操作可使用")
    @PostMapping("ordinary")
    public <P extends Params> Object runWithBatch(@RequestBody BatchParams<P> batchParams) {
        // The method reference means BatchOperationService receives a function to call rather than
        // the SqlOperationService itself.
        return batchOperationService.batchRun(batchParams, sqlOperationService::run);
    }

    /**
     * 这里提供通过控制方法顺序的执行,并且开始事物,存在数据更新的可使用
     *
     * @param batchParams 执行批次参数
     * @return 批次执行结果
     */
    @ApiOperation("可以通过控制方法顺序的执行,并且开始事物,存在数据更新的可使用")
    @PostMapping("open")
    public <P extends PageParams> Object runWithTransactional(@RequestBody BatchParams<P> batchParams) {
        // Same delegation as runWithBatch but through batchRunTransactional, so the only
        // behavioural difference between the two endpoints lies in that service method.
        return batchOperationService.batchRunTransactional(batchParams, sqlOperationService::run);
    }
}
