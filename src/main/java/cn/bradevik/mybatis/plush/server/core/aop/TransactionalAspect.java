/*
 * Guards every method carrying the project's Transactional annotation. It requires the first
 * argument to be a BatchParams and passes that argument to SwitchDatasource.setAllDbFlag before
 * the method runs. DynamicDataSourceTransactionManager reads the same SwitchDatasource through
 * getAllDbFlag.
 */
package cn.bradevik.mybatis.plush.server.core.aop;

import cn.bradevik.mybatis.plush.server.core.datasource.SwitchDatasource;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.vo.BatchParams;

import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 事务注解切面，这个类需要优先于其他切面的调用
 *
 */
@Order(1)
@Aspect
@Component
public class TransactionalAspect {

    @Autowired
    private SwitchDatasource switchDatasource;

    @Pointcut("@annotation(cn.bradevik.mybatis.plush.server.core.annotation.Transactional)")
    public void aspect() {

    }

    /**
     * 校验第一个参数为 BatchParams，并据此设置参与事务的全部数据源标识
     */
    @Around("aspect()")
    public Object aroundTransactional(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        // A method with no parameters fails here with GlobalSystemException before its body runs.
        if (Objects.isNull(args) || args.length == 0) {
            throw new GlobalSystemException("请验证参数是否正确");
        }
        // A null first argument also fails this check, because instanceof is false for null.
        if (!(args[0] instanceof BatchParams)) {
            throw new GlobalSystemException("第一个参数必须是{}类型", BatchParams.class);
        }
        BatchParams batchParams = (BatchParams) args[0];
        // The flags are set before proceeding, so anything the method starts afterwards already
        // sees them.
        switchDatasource.setAllDbFlag(batchParams);
        return pjp.proceed(args);
    }


}
