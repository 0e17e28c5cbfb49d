/*
 * A GlobalException for login failures, built from an SLF4J-style pattern and its arguments.
 */
package cn.bradevik.mybatis.plush.server.core.exception;

public class LoginException extends GlobalException {
    public LoginException(String message, Object... objects) {
        super(message, objects);
    }
}
