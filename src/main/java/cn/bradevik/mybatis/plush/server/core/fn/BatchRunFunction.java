/*
 * Functional interface for a batch operation that combines Params with a SqlMethod into a result.
 */
package cn.bradevik.mybatis.plush.server.core.fn;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;
import cn.bradevik.mybatis.plush.server.vo.Params;

/**
 * 批量运行函数
 */
@FunctionalInterface
public interface BatchRunFunction<R, P extends Params, M extends SqlMethod> {

    /**
     * The result type R is chosen by the implementation.
     */
    R run(P p, M m);
}
