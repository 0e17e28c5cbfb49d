/*
 * Extends the Feign client contract with an overload that takes an event emitter. Both defaults
 * throw UnsupportedOperationException, so each implementation overrides only the call it serves.
 */
package cn.bradevik.mybatis.plush.server.core.request.client;

import feign.Request;
import feign.Response;

import java.io.IOException;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface Client extends feign.Client {

    default Response execute(Request request, Request.Options options, SseEmitter sseEmitter) throws IOException{
        throw new UnsupportedOperationException();
    }

    default Response execute(Request request, Request.Options options) throws IOException{
        throw new UnsupportedOperationException();
    }
}
