package cn.bradevik.mybatis.plush.server.service;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.core.annotation.Transactional;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.fn.BatchRunFunction;
import cn.bradevik.mybatis.plush.server.vo.BatchParam;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;
import cn.bradevik.mybatis.plush.server.vo.Params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BatchOperationService {

    /**
     * Runs callback once per entry and keys each result by that entry's batch key; a missing or
     * empty list yields an empty map.
     */
    public <P extends Params> Map<String, Object> batchRun(BatchParams<P> batchParams, Function<Params, Object> callback) {

        List<BatchParam<P>> batchParamsDetail = batchParams.getBatchParams();
        if (CollectionUtils.isEmpty(batchParamsDetail)) {
            return new HashMap<>(0);
        }

        // Collectors.toMap rejects a duplicate batch key with IllegalStateException and a null
        // result with NullPointerException.
        return batchParamsDetail.stream().collect(Collectors.toMap(BatchParam::getBatchKey, o -> callback.apply(o.getParams())));
    }

    /**
     * Unlike the overload above, each entry names its own SqlMethod.
     */
    public <P extends Params> Map<String, Object> batchRun(BatchParams<P> batchParams, BatchRunFunction<Object, Params, SqlMethod> callback) {
        List<BatchParam<P>> batchParamsDetail = batchParams.getBatchParams();
        if (CollectionUtils.isEmpty(batchParamsDetail)) {
            return new HashMap<>(0);
        }

        return batchParamsDetail.stream().collect(Collectors.toMap(BatchParam::getBatchKey, o -> {

            if (StringUtils.isBlank(o.getMethod())) {
                throw new GlobalSystemException("必须设置要执行的方法");
            }
            try {
                // valueOf is case-sensitive and must match a SqlMethod constant name exactly.
                SqlMethod method = SqlMethod.valueOf(o.getMethod());
                return callback.run(o.getParams(), method);
            } catch (IllegalArgumentException e) {
                throw new GlobalSystemException("匹配方法:{}:失败", o.getMethod());
            }

        }));
    }

    /**
     * Same as batchRun, but marked with the project's Transactional annotation.
     */
    @Transactional
    public <P extends Params> Map<String, Object> batchRunTransactional(BatchParams<P> batchParams, BatchRunFunction<Object, Params, SqlMethod> callback) {
        return batchRun(batchParams, callback);
    }
}
