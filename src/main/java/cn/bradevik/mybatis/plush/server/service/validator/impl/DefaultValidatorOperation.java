/*
 * Binds empty before and after hooks to Validator.DEFAULT, so a request flagged "DEFAULT" passes
 * through ValidatorService with the supplier's result returned unchanged.
 */
package cn.bradevik.mybatis.plush.server.service.validator.impl;

import cn.bradevik.mybatis.plush.server.service.validator.Validator;
import cn.bradevik.mybatis.plush.server.service.validator.ValidatorOperation;
import cn.bradevik.mybatis.plush.server.vo.Params;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Description: 默认实现
 * </p>
 *
 */
@Service
public class DefaultValidatorOperation implements ValidatorOperation {
    @Override
    public Validator validatorFlag() {
        return Validator.DEFAULT;
    }

    @Override
    public void before(Params params) {
        // 前置校验逻辑
    }

    @Override
    public void after(Params params, Object source) {
        // 后置校验逻辑
    }
}
