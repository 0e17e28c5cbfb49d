/*
 * Entry point for running one named SQL operation or a batch of them. run passes a nested callback
 * chain: datasource switching by the params' dbFlag wraps validation of the params, and validation
 * wraps execution through RunSql with the given SqlMethod. Both batch methods send every entry
 * through run with the single SqlMethod they were given. batchEditRun differs from batchRun only
 * by the Transactional annotation.
 */
package cn.bradevik.mybatis.plush.server.service;

import cn.bradevik.mybatis.plush.server.core.analysis.RunSql;
import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.core.annotation.Transactional;
import cn.bradevik.mybatis.plush.server.core.datasource.SwitchDatasource;
import cn.bradevik.mybatis.plush.server.service.validator.ValidatorService;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;
import cn.bradevik.mybatis.plush.server.vo.Params;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlOperationService {

    @Autowired
    private RunSql runSql;
    @Autowired
    private SwitchDatasource switchDatasource;
    @Autowired
    private BatchOperationService batchOperationService;
    @Autowired
    private ValidatorService validatorService;

    public <P extends Params> Object run(P params, SqlMethod sqlMethod) {


        return switchDatasource.switchDb(params.getDbFlag(), () -> {
            return   validatorService.validator(params,()->runSql.run(params, sqlMethod));
        });

    }

    public <P extends Params> Map<String, Object> batchRun(BatchParams<P> batchParams, SqlMethod sqlMethod) {

        // The lambda takes one argument, so this resolves to the Function overload, and any
        // per-entry method name is not used.
        return batchOperationService.batchRun(batchParams, (params) -> run(params, sqlMethod));
    }

    @Transactional
    public <P extends Params> Map<String, Object> batchEditRun(BatchParams<P> batchParams, SqlMethod sqlMethod) {
        return batchOperationService.batchRun(batchParams, (params) -> run(params, sqlMethod));
    }

}
