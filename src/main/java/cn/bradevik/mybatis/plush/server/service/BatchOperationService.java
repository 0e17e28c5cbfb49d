/*
 * Runs a callback once per entry of a batch request and collects the results in a map keyed by
 * each entry's batch key. The two batchRun overloads differ in what the callback receives: one
 * passes only the entry's params, the other first turns the entry's method name into a SqlMethod
 * constant. Both return an empty map when the batch has no entries, and both use toResultMap to
 * collect results. batchRunTransactional only adds the project's Transactional annotation in front
 * of the method-resolving overload.
 */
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BatchOperationService {

    public <P extends Params> Map<String, Object> batchRun(BatchParams<P> batchParams, Function<Params, Object> callback) {

        List<BatchParam<P>> batchParamsDetail = batchParams.getBatchParams();
        if (CollectionUtils.isEmpty(batchParamsDetail)) {
            return new HashMap<>(0);
        }

        // A null result stays as a null value beside the others; a duplicate batch key is rejected
        // with IllegalStateException.
        return toResultMap(batchParamsDetail, o -> callback.apply(o.getParams()));
    }

    public <P extends Params> Map<String, Object> batchRun(BatchParams<P> batchParams, BatchRunFunction<Object, Params, SqlMethod> callback) {
        List<BatchParam<P>> batchParamsDetail = batchParams.getBatchParams();
        if (CollectionUtils.isEmpty(batchParamsDetail)) {
            return new HashMap<>(0);
        }

        return toResultMap(batchParamsDetail, o -> {

            // A null or blank method name fails the whole batch at this entry. Entries earlier in
            // the list have already run.
            if (StringUtils.isBlank(o.getMethod())) {
                throw new GlobalSystemException("必须设置要执行的方法");
            }
            SqlMethod method;
            try {
                // valueOf needs the exact, case-sensitive constant name. An unknown name throws
                // IllegalArgumentException, which is rethrown as GlobalSystemException.
                method = SqlMethod.valueOf(o.getMethod());
            } catch (IllegalArgumentException e) {
                throw new GlobalSystemException("匹配方法:{}:失败", o.getMethod());
            }
            return callback.run(o.getParams(), method);

        });
    }

    /**
     * Keys each entry's result by its batch key. Unlike Collectors.toMap, a null result (a
     * findOne without a row) is kept.
     */
    private static <P extends Params> Map<String, Object> toResultMap(List<BatchParam<P>> batchParamsDetail, Function<BatchParam<P>, Object> callback) {
        Map<String, Object> result = new HashMap<>(batchParamsDetail.size());
        batchParamsDetail.forEach(o -> {
            // The callback runs before the duplicate check. For keys a, b, a, all three callbacks
            // execute, and the exception is thrown only after the third one.
            Object value = callback.apply(o);
            if (result.containsKey(o.getBatchKey())) {
                throw new IllegalStateException(String.format("Duplicate key %s", o.getBatchKey()));
            }
            result.put(o.getBatchKey(), value);
        });
        return result;
    }

    /**
     * The annotation sits on this entry point, so callers that want it must call this method
     * rather than batchRun.
     */
    @Transactional
    public <P extends Params> Map<String, Object> batchRunTransactional(BatchParams<P> batchParams, BatchRunFunction<Object, Params, SqlMethod> callback) {
        return batchRun(batchParams, callback);
    }
}
