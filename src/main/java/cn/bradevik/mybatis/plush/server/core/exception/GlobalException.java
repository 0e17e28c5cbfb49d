/*
 * Unchecked exception whose message sits in its own mutable field, which getMessage returns in
 * place of the superclass message. Constructors either fill SLF4J-style "{}" placeholders or take
 * over a cause's message and stack trace.
 */
package cn.bradevik.mybatis.plush.server.core.exception;

import org.slf4j.helpers.MessageFormatter;

public class GlobalException extends RuntimeException {

    private String message;


    /**
     * Placeholders are filled in order: "id {}" with 7 gives "id 7".
     */
    public GlobalException(String message, Object... objects) {
        this.message = MessageFormatter.arrayFormat(message, objects).getMessage();
    }

    public GlobalException(String message) {
        this.message = message;
    }

    /**
     * Copies the cause's message, which may be null, and its stack trace, so logs point to where
     * the cause arose.
     */
    public GlobalException(Throwable throwable) {
        initCause(throwable);
        this.message = throwable.getMessage();
        setStackTrace(throwable.getStackTrace());
    }

    public GlobalException(String message, Throwable throwable) {
        initCause(throwable);
        this.message = message;
        setStackTrace(throwable.getStackTrace());
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
