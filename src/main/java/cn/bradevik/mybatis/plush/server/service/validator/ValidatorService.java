/*
 * Wraps a caller's business call with the before and after hooks of the ValidatorOperation chosen
 * by the flag in Params. Spring injects every ValidatorOperation bean, and the constructor indexes
 * them by validatorFlag. validator() runs before, then the supplier, then after. A blank flag, or
 * one with no registered operation, runs the supplier bare.
 */
package cn.bradevik.mybatis.plush.server.service.validator;

import cn.bradevik.mybatis.plush.server.vo.Params;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Description: 校验器
 * </p>
 *
 */
@Service
public class ValidatorService {

    private final Map<Validator, ValidatorOperation> validatorParamsOperationCache;

    public ValidatorService(Set<ValidatorOperation> validatorOperations) {
        // Collectors.toMap throws IllegalStateException when two operations return the same flag,
        // so each Validator constant may have at most one implementation or construction fails.
        this.validatorParamsOperationCache = validatorOperations.stream().collect(Collectors.toMap(ValidatorOperation::validatorFlag, Function.identity()));
    }

    /**
     * 校验器
     *
     * @param params   参数
     * @param supplier 第三方服务处理业务
     * @return Object
     */
    public Object validator(Params params, Supplier<Object> supplier) {
        String validatorFlag = params.getValidatorFlag();
        if (StringUtils.isBlank(validatorFlag)) {
            return supplier.get();
        }

        // valueOf matches the exact, case-sensitive constant name; a non-blank flag naming no
        // constant throws IllegalArgumentException before the supplier runs.
        Validator validator = Validator.valueOf(validatorFlag);
        boolean containsKey = this.validatorParamsOperationCache.containsKey(validator);
        if (!containsKey) {
            return supplier.get();
        }

        ValidatorOperation validatorOperation = this.validatorParamsOperationCache.get(validator);
        // If before throws, the supplier never runs; after receives the supplier's result as is,
        // including null.
        validatorOperation.before(params);
        Object result = supplier.get();
        validatorOperation.after(params, result);
        return result;
    }


}
