/*
 * Routes each call to one of two clients, depending on whether an event emitter is given. Plain
 * requests go to a client wrapped around the Apache HttpClient, and event streams go to the OkHttp
 * event source client. Both are built once in the constructor and reused for every later call.
 */
package cn.bradevik.mybatis.plush.server.core.request.client.impl;

import cn.bradevik.mybatis.plush.server.core.request.client.Client;

import feign.Request;
import feign.Response;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.classic.HttpClient;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class RequestClient implements Client {

    /** client for plain requests */
    private final Client client;
    /** client for server-sent event requests */
    private final Client sseClient;

    /**
     * constructor
     *
     * @param httpClient client for plain requests
     * @param okHttpClient client for server-sent event requests
     */
    public RequestClient(HttpClient httpClient, OkHttpClient okHttpClient) {
        this.client = new ApacheHttp5Client(httpClient);
        this.sseClient = new FeignOkHttpSSEClient(okHttpClient);
    }

    @Override
    public Response execute(final Request request, final Request.Options options,
                            SseEmitter sseEmitter) throws IOException {
        // A null emitter means a plain request whose response is returned. Otherwise the result
        // comes from the event client, and the events go to the emitter.
        return Objects.isNull(sseEmitter) ? client.execute(request, options)
                : sseClient.execute(request, options, sseEmitter);
    }
}
