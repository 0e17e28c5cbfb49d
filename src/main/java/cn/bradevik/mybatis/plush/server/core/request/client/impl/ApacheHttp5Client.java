/*
 * Adapts the project's Client interface to feign's Apache HttpClient 5 client. The given
 * HttpClient is wrapped once, and each execute hands the request and options to it unchanged. The
 * class is package-private, so only code in its own package can create it.
 */
package cn.bradevik.mybatis.plush.server.core.request.client.impl;

import cn.bradevik.mybatis.plush.server.core.request.client.Client;

import feign.Request;
import feign.Response;

import java.io.IOException;

import org.apache.hc.client5.http.classic.HttpClient;

/**
 * 普通请求的客户端，交给 feign 的 ApacheHttp5Client 发送
 */
class ApacheHttp5Client implements Client {

    private final feign.hc5.ApacheHttp5Client delegate;

    public ApacheHttp5Client(HttpClient httpClient) {
        this.delegate = new feign.hc5.ApacheHttp5Client(httpClient);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        return delegate.execute(request, options);
    }
}
