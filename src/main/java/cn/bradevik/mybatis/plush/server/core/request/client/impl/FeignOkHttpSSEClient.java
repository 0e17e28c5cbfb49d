/*
 * Sends a Feign request through OkHttp as a server-sent event stream and relays each upstream
 * event to a Spring emitter. The Feign request is copied into an OkHttp request, and a client with
 * matching timeouts is picked. An event source is then connected with a listener that forwards
 * events and completes the emitter when the stream closes or fails. The call returns before the
 * stream ends, and all data reaches the caller through the emitter on OkHttp's threads.
 */
package cn.bradevik.mybatis.plush.server.core.request.client.impl;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.request.client.Client;

import feign.Request;
import feign.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

class FeignOkHttpSSEClient implements Client {

    private final static Logger log = LoggerFactory.getLogger(FeignOkHttpSSEClient.class);

    private final OkHttpClient delegate;

    public FeignOkHttpSSEClient(OkHttpClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public Response execute(Request input, Request.Options options, SseEmitter sseEmitter) throws IOException {

        okhttp3.Request request = toOkHttpRequest(input);
        OkHttpClient client = getClient(options);
        EventSourceListener eventSourceListener = toSSEEventSourceListener(sseEmitter);
        RealEventSource eventSource = new RealEventSource(request, eventSourceListener);
        // connect starts the call asynchronously, so this method does not wait for any event.
        eventSource.connect(client);

        return null;
    }

    private EventSourceListener toSSEEventSourceListener(SseEmitter sseEmitter) {
        return new EventSourceListener() {
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                try {
                    // Only id and data are copied; the upstream event type is not forwarded.
                    SseEmitter.SseEventBuilder eventBuilder = SseEmitter.event();
                    if (Objects.nonNull(id)) {
                        eventBuilder.id(id);
                    }
                    if (Objects.nonNull(data)) {
                        eventBuilder.data(data);
                    }
                    sseEmitter.send(eventBuilder);
                } catch (IOException e) {
                    // The client has gone: the upstream event source is cancelled.
                    log.error(e.getMessage(), e);
                    eventSource.cancel();
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                // Completing the emitter ends the downstream response once the upstream stream
                // finishes normally.
                sseEmitter.complete();

            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, okhttp3.Response response) {
                try {
                    // A failure can come without any response, as when no connection is made. Then
                    // only the finally block runs.
                    ResponseBody body = Objects.isNull(response) ? null : response.body();
                    if (Objects.isNull(body)) {
                        return;
                    }
                    // The error body is decoded with the platform default charset and sent as a
                    // last event.
                    String data = IOUtils.toString(body.bytes(), Charset.defaultCharset().name());
                    sseEmitter.send(SseEmitter.event().data(data));
                } catch (IOException e) {
                    throw new GlobalSystemException(e);
                } finally {
                    // Runs on every path, including the early return and a send error, so the
                    // emitter is completed after any failure.
                    sseEmitter.complete();
                    if (Objects.nonNull(t)) {
                        log.error(t.getMessage(), t);
                    }
                }
            }
        };
    }

    private okhttp3.Request toOkHttpRequest(Request input) {
        okhttp3.Request.Builder
                requestBuilder =
                new okhttp3.Request.Builder();
        requestBuilder.url(input.url());

        MediaType mediaType = null;
        boolean hasAcceptHeader = false;
        // Each header value is copied. The Content-Type value is also parsed so it can become the
        // body's media type.
        for (String field :input.headers().keySet()) {
            if (field.equalsIgnoreCase("Accept")) {
                hasAcceptHeader = true;
            }
            for (String value : input.headers().get(field)) {
                requestBuilder.addHeader(field, value);
                if (field.equalsIgnoreCase("Content-Type")) {
                    mediaType = MediaType.parse(value);
                    if (input.charset() != null && mediaType != null && mediaType.charset() == null) {
                        // Example: Content-Type application/json with a UTF-8 request charset
                        // becomes application/json; charset=UTF-8.
                        mediaType = MediaType.parse(value + "; charset=" + input.charset().name());
                    }
                }

            }
        }
        // accept anything when no Accept header was given
        if (!hasAcceptHeader) {
            requestBuilder.addHeader("Accept", "*/*");
        }
        byte[] inputBody = null;
        Request.HttpMethod httpMethod = input.httpMethod();
        // Only these three methods get a body. For other methods body stays null, and any copied
        // Content-Type header is sent as it is.
        boolean isMethodWithBody = Request.HttpMethod.POST == httpMethod || Request.HttpMethod.PUT == httpMethod || Request.HttpMethod.PATCH == httpMethod;
        if (isMethodWithBody) {
            // OkHttp takes Content-Type from the RequestBody's media type, so the copied header is
            // dropped to keep it from being sent twice.
            requestBuilder.removeHeader("Content-Type");
            inputBody = input.body();
            if (inputBody == null) {

                // An empty body is used because OkHttp requires a non-null body for POST, PUT and
                // PATCH.
                inputBody = new byte[0];
            }
        }
        RequestBody body = inputBody != null ? RequestBody.create(inputBody, mediaType) : null;
        requestBuilder.method(httpMethod.name(), body);

        return requestBuilder.build();
    }

    private OkHttpClient getClient(Request.Options options) {
        OkHttpClient requestScoped;
        // A derived client is built only when the connect timeout, read timeout or redirect policy
        // differ from the shared one, and newBuilder keeps its pool and dispatcher. Example:
        // OkHttp's default client has a 10 s read timeout and follows redirects. Options of 10 s
        // connect, 0 read (no timeout) and no redirects therefore produce a new client.
        if (delegate.connectTimeoutMillis() != options
                .connectTimeoutMillis()
                || delegate.readTimeoutMillis() != options
                .readTimeoutMillis()
                || delegate.followRedirects() != options.isFollowRedirects()) {
            requestScoped = delegate
                    .newBuilder()
                    .connectTimeout(options.connectTimeoutMillis(),
                            TimeUnit.MILLISECONDS)
                    .readTimeout(options.readTimeoutMillis(),
                            TimeUnit.MILLISECONDS)
                    .followRedirects(options.isFollowRedirects())
                    .build();
        } else {
            requestScoped = delegate;
        }
        return requestScoped;
    }
}
