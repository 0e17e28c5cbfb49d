/*
 * Contract for a pair of hooks keyed by a Validator constant: ValidatorService calls
 * before(params), then the business call, then after(params, result).
 */
package cn.bradevik.mybatis.plush.server.service.validator;

import cn.bradevik.mybatis.plush.server.vo.Params;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Description: 校验操作
 * </p>
 *
 */
@Service
public interface ValidatorOperation {

    Validator validatorFlag();

    void before(Params params);

    void after(Params params, Object source);
}
