package cn.bradevik.mybatis.plush.server.core.request;

import cn.bradevik.mybatis.plush.server.core.request.client.Client;
import cn.bradevik.mybatis.plush.server.core.request.client.impl.RequestClient;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import feign.Request;
import feign.RequestTemplate;
import feign.Response;
import feign.codec.Encoder;
import feign.form.spring.SpringFormEncoder;
import feign.form.util.PojoUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.FeignEncoderProperties;
import org.springframework.cloud.openfeign.support.HttpMessageConverterCustomizer;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.util.UriUtils;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Spring bean that builds a Feign request from the given parts, encodes the body, sends it through
 * the plain or server-sent-event client and logs both sides at FULL level.
 */
@Component
public class RequestHandler {

    private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);

    /** Content types whose body is encoded as a form */
    private static final List<String> FORM_RELATED_CONTENT_TYPE = Arrays.asList(MediaType.MULTIPART_FORM_DATA_VALUE, MediaType.MULTIPART_MIXED_VALUE,
            MediaType.MULTIPART_RELATED_VALUE,MediaType.APPLICATION_FORM_URLENCODED_VALUE);

    private final Client client;

    private final RequestLogger logger;

    private final SpringFormEncoder springFormEncoder;

    private final SpringEncoder springEncoder;

    private final SpringDecoder springDecoder;

    private final Request.Options defaultOptions;

    /** Request templates keyed by target, uri and method */
    private final Cache<String, RequestTemplate> requestTemplateCache;

    /**
     * constructor
     *
     * @param requestLogger  logger for requests and responses
     * @param messageConverters  message converters for encoding and decoding
     * @param customizers  message converter customizers
     */
    public RequestHandler(RequestLogger requestLogger,
                          ObjectFactory<HttpMessageConverters> messageConverters,
                          ObjectProvider<HttpMessageConverterCustomizer> customizers) {
        this.logger = requestLogger;
        this.springFormEncoder = new SpringFormEncoder();
        this.springDecoder = new SpringDecoder(messageConverters, customizers);

        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        this.client = new RequestClient(httpClient, okHttpClient);
        this.springEncoder = new SpringEncoder(springFormEncoder, messageConverters, new FeignEncoderProperties(), customizers);
        // 10-second connect timeout, a read timeout of 0 and redirects not followed; OkHttp treats
        // a 0 timeout as no timeout.
        this.defaultOptions = new Request.Options(10, TimeUnit.SECONDS, 0, TimeUnit.SECONDS, false);
        // A cached template is dropped 60 seconds after its last access.
        this.requestTemplateCache = Caffeine.newBuilder()
                .weakValues()
                .weakKeys()
                .expireAfterAccess(Duration.ofSeconds(60))
                .build();
    }

    /**
     * execute
     *
     * @param target target base url
     * @param uri request uri
     * @param headers request headers
     * @param method http method
     * @param requestBody request body, may be null
     * @param queries query parameters
     * @param sseEmitter emitter for server-sent events, null for a plain request
     * @return Response
     * @throws IOException if an I/O problem
     */
    public Response execute(String target,
                            String uri,
                            Map<String, Collection<String>> headers,
                            Request.HttpMethod method,
                            @Nullable Object requestBody,
                            Map<String, Collection<String>> queries,
                            SseEmitter sseEmitter) throws IOException {

        // The template comes from the cache and is shared by calls with the same key. Feign's
        // resolve returns a new template, so the headers, queries and body set below go on that
        // copy.
        RequestTemplate requestTemplate = buildRequestTemplate(target, uri, method);

        // This must run before queries(queries). It encodes the query values in place and removes
        // the ones used as path variables. Example: uri "/user/{id}" with queries {id:[7], name:[a
        // b]} gives variables {id:[7]} and leaves {name:[a%20b]} as the query.
        Map<String, Object> resolve = resolve(requestTemplate.getRequestVariables(), queries);
        requestTemplate = requestTemplate.resolve(resolve)
                .headers(headers)
                .queries(queries);

        // Read before the default below is added, so a request without a content type sends its
        // body through the Spring encoder.
        final Collection<String> contentTypes = headers.get(HttpHeaders.CONTENT_TYPE);
        if (CollectionUtils.isEmpty(contentTypes)) {
            // The default goes on the template, which already holds the caller's headers.
            requestTemplate.header(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_VALUE);
        }
        if (Objects.nonNull(requestBody)) {
            // Only the first value is checked, by exact string match.
            // "application/x-www-form-urlencoded;charset=UTF-8" is not in the list and goes to the
            // Spring encoder.
            String requestContentType = CollectionUtils.isEmpty(contentTypes) ? null : contentTypes.iterator().next();
            if (Objects.nonNull(requestContentType) && FORM_RELATED_CONTENT_TYPE.contains(requestContentType)) {
                // The form encoder takes a map, so a POJO is first turned into one.
                requestBody = (requestBody instanceof Map) ? requestBody : PojoUtil.toMap(requestBody);
                springFormEncoder.encode(requestBody, Encoder.MAP_STRING_WILDCARD, requestTemplate);
            } else {
                springEncoder.encode(requestBody, requestBody.getClass(), requestTemplate);
            }
        }

        // Elapsed time covers building, logging and sending the request.
        long start = System.nanoTime();
        try {
            Request request = requestTemplate.request();
            logger.logRequest(uri, feign.Logger.Level.FULL, request);
            // On the SSE path this is null; the logger passes null through unchanged.
            Response response = client.execute(request, defaultOptions, sseEmitter);
            long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // The body is read into memory and the response is rebuilt, so the caller can still
            // read it after logging.
            response = logger.logAndRebufferResponse(uri, feign.Logger.Level.FULL
                    , response, elapsedTime);
            return response;
        } catch (IOException e) {
            long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            throw logger.logIOException(uri, feign.Logger.Level.FULL, e, elapsedTime);
        }
    }

    /**
     * Encodes the query values, collects those named by template variables
     * and removes them from the queries.
     *
     * @param requestVariables  template variable names
     * @param queries  query parameters
     * @return Map<String, Object>
     */
    private Map<String, Object> resolve(Collection<String> requestVariables, Map<String, Collection<String>> queries) {
        // Encodes the values of every query with UriUtils.encode, e.g. "a&b" becomes "a%26b". The
        // queries map is modified, so it must be mutable.
        Map<String, Object> variables = new HashMap<>(requestVariables.size() + 1);
        queries.forEach((k,vs)->{
            List<String> encodedValues = vs.stream().map(v -> UriUtils.encode(v, StandardCharsets.UTF_8)).collect(Collectors.toList());
            if (requestVariables.contains(k)) {
                variables.put(k, encodedValues);
            }
            // Replaces the value under an existing key, which does not change the map's structure
            // during forEach.
            queries.put(k, encodedValues);
        });
        // Removal happens after the loop, because removing keys inside forEach on a HashMap throws
        // ConcurrentModificationException.
        requestVariables.forEach(queries::remove);
        return variables;
    }

    /**
     * decode
     *
     * @param response response to decode
     * @param type     target type
     * @return T
     * @throws IOException if an I/O problem
     */
    @SuppressWarnings("all")
    public <T> T decode(Response response, Class<? extends T> type) throws IOException {
        // Unchecked cast of the decoder's Object result.
        return (T) springDecoder.decode(response, type);
    }

    /**
     * buildRequestTemplate
     *
     * @param target target base url
     * @param uri    request uri
     * @param method http method
     * @return RequestTemplate
     */
    private RequestTemplate buildRequestTemplate(String target, String uri, Request.HttpMethod method) {
        String key = String.format("%s %s %s", target, uri, method.name());
        return requestTemplateCache.get(key, (k)->new RequestTemplate().target(target).uri(uri).method(method));
    }
}
