/*
 * Wraps every method of types in packages under a controller package of the cn.bradevik tree so
 * that no null result reaches the caller. The call proceeds with its own arguments and a non-null
 * result is returned unchanged. A null result is replaced by an empty list when the method's name
 * equals SqlMethod.findAll's method name, and by an empty map otherwise.
 */
package cn.bradevik.mybatis.plush.server.core.aop;

import cn.bradevik.mybatis.plush.server.core.analysis.SqlMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ControllerAspect {

    @Pointcut("execution(* cn.bradevik..controller..*.*(..))")
    public void aspect(){

    }

    @Order(1)
    @Around("aspect()")
    public Object aroundController(ProceedingJoinPoint joinPoint) throws Throwable {
        Object proceed = joinPoint.proceed(joinPoint.getArgs());
        // 返回值为空时：findAll 返回空列表，其余返回空 Map
        return Optional.ofNullable(proceed).orElseGet(() -> {
            MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
            String methodName = methodSignature.getMethod().getName();
            // Only the bare method name is compared, so a controller method named findAll in any
            // class gets the empty list.
            if (SqlMethod.findAll.getMethodName().equals(methodName)) {
                return new ArrayList<>(0);
            }
            return new HashMap<>(0);
        });
    }


}
