/*
 * Wraps the return values of controller-package handlers in Response before they are written, and
 * encrypts the wrapped body unless the request opts out. supports limits the advice by the
 * declaring class's package name. beforeBodyWrite then passes through void results, event streams
 * and bodies that are already wrapped. It converts to a JSON string when the String converter was
 * chosen, and otherwise encrypts the JSON bytes with a seed derived from the request path.
 */
package cn.bradevik.mybatis.plush.server.core.advice;

import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.util.crypto.CryptoUtil;
import cn.bradevik.mybatis.plush.server.vo.Response;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 可以对Controller返回的数据进行处理
 */
@RestControllerAdvice
public class ResultResponseBodyAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(ResultResponseBodyAdvice.class);

    @Value("${server.servlet.context-path}")
    private String contextPath;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        /*
         * 这里进行过滤,只处理controller包下的接口
         */

        Method method = Objects.requireNonNull(returnType.getMethod());
        Class<?> declaringClass = method.getDeclaringClass();
        return declaringClass.getName().startsWith("cn.bradevik.mybatis.plush.server.controller");
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {

        Method method = returnType.getMethod();
        // Void handlers, such as the download and upload endpoints, write their own output or
        // nothing, so no Response wrapper is produced for them.
        if (Objects.nonNull(method) && Objects.equals(method.getReturnType(), void.class)) {
            return null;
        }

        if (MediaType.TEXT_EVENT_STREAM.getSubtype().equals(selectedContentType.getSubtype()) || body instanceof Response) {
            return body;
        }
        Response<Object> responseEntity = Response.success(body);

        // 这个时候判断是否需要加密
        if (selectedConverterType.equals(StringHttpMessageConverter.class)) {
            return JSON.toJSONString(responseEntity);
        } else {
            String decryEncryAttempt = request.getHeaders().getFirst("Attempt-Decry-Encry");
            // Any non-blank value in the Attempt-Decry-Encry header skips encryption and returns
            // the plain wrapped response.
            if (StringUtils.isNotBlank(decryEncryAttempt)) {
                return responseEntity;
            }

            try {
                // 加密响应数据

                HttpHeaders headers = response.getHeaders();
                String contentType = String.join(";", MediaType.APPLICATION_OCTET_STREAM_VALUE, MediaType.APPLICATION_JSON_VALUE);
                headers.add(HttpHeaders.CONTENT_TYPE, contentType);
                URI uri = request.getURI();
                String url = uri.getPath().replace(contextPath, "");
                // The path, minus the context path, is left-padded with '0' to at least 16
                // characters and then cut to its first 16. For example, "/select/findOne" becomes
                // "0/select/findOne", and "/select/batchFindOne" becomes "/select/batchFin".
                url= String.format("%16s", url).replace(' ', '0');
                byte[] seed = url.substring(0, 16).getBytes(StandardCharsets.UTF_8);
                return CryptoUtil.encrypt(JSON.toJSONBytes(responseEntity), seed);
            } catch (Exception e) {
                // Any failure while encrypting surfaces as a GlobalSystemException instead of an
                // unencrypted body.
                throw new GlobalSystemException(e);
            }
        }

    }
}
