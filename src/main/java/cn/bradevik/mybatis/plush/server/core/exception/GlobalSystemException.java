/*
 * Marks system-side failures as a GlobalException subtype. Every constructor passes its arguments
 * unchanged to the matching GlobalException constructor, including the message with format
 * arguments.
 */
package cn.bradevik.mybatis.plush.server.core.exception;

/**
 * 系统异常
 */
public class GlobalSystemException extends GlobalException {

    public GlobalSystemException(String message) {
        super(message);
    }

    public GlobalSystemException(String message, Object... objects) {
        super(message, objects);
    }

    public GlobalSystemException(Throwable throwable) {
        super(throwable);
    }

    public GlobalSystemException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
