package cn.bradevik.mybatis.plush.server.service.validator;

/**
 * <p>
 * 权限校验标识
 * </p>
 *
 */
public enum Validator {
    /**
     * 默认标识
     */
    DEFAULT
}
