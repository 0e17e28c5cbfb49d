/*
 * Concrete form of AbstractQueryInterceptor that adds nothing, giving the logging interceptor a
 * class that can be instantiated.
 */
package cn.bradevik.mybatis.plush.server.core.log;

public class MysqlLogQueryInterceptor extends AbstractQueryInterceptor {
}
