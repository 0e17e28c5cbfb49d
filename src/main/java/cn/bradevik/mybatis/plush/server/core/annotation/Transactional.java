package cn.bradevik.mybatis.plush.server.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多数据源事务注解：TransactionalAspect 先设置批次涉及的全部数据源，
 * 再由 DynamicDataSourceTransactionManager 开启事务，任何异常都回滚
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
public @interface Transactional {
}
