/*
 * Forwards an HTTP request described by the client to another server and relays the answer. The
 * description arrives as a multipart part that is either plain JSON or Base64 ciphertext, chosen
 * by the Attempt-Decry-Encry header, and buildRequestDetail turns it into a RequestDetail. The
 * private sendRequest splits the URL, gathers headers, query values and a body with uploaded files
 * substituted by name, and calls RequestHandler.execute. The req endpoint copies the returned
 * status, headers and body onto the servlet response, while reqSSE hands an SseEmitter to the
 * handler and returns it.
 */
package cn.bradevik.mybatis.plush.server.controller;

import cn.bradevik.mybatis.plush.server.core.constant.Constants;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalException;
import cn.bradevik.mybatis.plush.server.core.exception.GlobalSystemException;
import cn.bradevik.mybatis.plush.server.core.request.RequestHandler;
import cn.bradevik.mybatis.plush.server.util.crypto.CryptoUtil;
import cn.bradevik.mybatis.plush.server.vo.RequestDetail;
import cn.bradevik.mybatis.plush.server.vo.RequestPropertiesVo;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;

import feign.Request;
import feign.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Api(tags = "接口请求")
@RestController
@RequestMapping("request/api")
public class RequestApiController {

    private static final Logger log = LoggerFactory.getLogger(RequestApiController.class);

    @Autowired
    private RequestHandler requestHandler;

    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @PostMapping("reqSSE")
    public SseEmitter sendSSERequest(HttpServletRequest request,
                                     @ApiParam("请求参数") @RequestPart MultipartFile reqDetail,
                                     @ApiParam("参数内关联的文件") @RequestPart(required = false) MultipartFile[] files) {
        RequestDetail requestDetail = buildRequestDetail(reqDetail, request.getHeader("Attempt-Decry-Encry"));
        SseEmitter sseEmitter = new SseEmitter();
        // This endpoint treats a null Response as the streaming case and any non-null Response as
        // failure. try-with-resources skips close when the resource is null, so the null case
        // needs no guard.
        try (Response reqResponse = sendRequest(requestDetail, files, sseEmitter)) {
            if (Objects.nonNull(reqResponse)) {
                throw new GlobalSystemException("SSE Request Fail");
            }
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
        // Returning the emitter lets Spring keep the response open for events sent through it
        // later.
        return sseEmitter;
    }

    @ApiOperation("接口请求")
    @PostMapping("req")
    public void sendRequest(@ApiParam("请求参数") @RequestPart MultipartFile reqDetail,
                            @ApiParam("参数内关联的文件") @RequestPart(required = false) MultipartFile[] files,
                            HttpServletRequest request, HttpServletResponse response) throws IOException {
        RequestDetail requestDetail = buildRequestDetail(reqDetail, request.getHeader("Attempt-Decry-Encry"));
        // Without an emitter the handler's Response carries the reply, and it must be closed,
        // hence the try-with-resources.
        try (Response reqResponse = sendRequest(requestDetail, files, null)) {
            try (InputStream inputStream = reqResponse.body().asInputStream()) {
                reqResponse.headers().forEach((k, vs) -> {
                    // 本服务自己决定响应的分块方式，上游的 Transfer-Encoding 不复制
                    if (!HttpHeaders.TRANSFER_ENCODING.equalsIgnoreCase(k)) {
                        response.setHeader(k, StringUtils.join(vs, ","));
                    }
                });
                // Status and headers are set before any body bytes are copied, because they can't
                // change once the output is committed.
                response.setStatus(reqResponse.status());
                if (Objects.nonNull(inputStream)) {
                    IOUtils.copy(inputStream, response.getOutputStream());
                }
            }
        } catch (Exception e) {
            // Any failure inside the try, such as a URL that can't be parsed or an unknown method,
            // is answered with status 400. The body is the exception message, or its toString when
            // the message is null. Errors from buildRequestDetail occur before this try and are
            // not caught here.
            log.error(e.getMessage(), e);
            response.setStatus(400);
            IOUtils.write(Objects.toString(e.getMessage(), e.toString()).getBytes(StandardCharsets.UTF_8), response.getOutputStream());
        }
    }

    private RequestDetail buildRequestDetail(MultipartFile reqDetail, String decryEncryAttempt) {
        try {
            RequestDetail requestDetail;
            // A non-blank Attempt-Decry-Encry header means the part is plain JSON. Without the
            // header, the part must be Base64 text whose decoded bytes are decrypted with
            // CryptoUtil before JSON parsing.
            if (StringUtils.isNotBlank(decryEncryAttempt)) {
                requestDetail = JSON.parseObject(reqDetail.getInputStream())
                        .toJavaObject(RequestDetail.class);
            } else {
                String ciphertext = IOUtils.toString(reqDetail.getInputStream(), StandardCharsets.UTF_8);
                byte[] bytes = Base64.getDecoder().decode(ciphertext);
                // %16s left-pads the path text with spaces to 16 characters, and the spaces become
                // '0'. substring then caps the text at 16, so the seed is always 16 bytes.
                String url = String.format("%16s", "request/api/req").replace(' ', '0');
                byte[] seed = url.substring(0, 16).getBytes(StandardCharsets.UTF_8);
                byte[] decrypt = CryptoUtil.decrypt(bytes, seed);
                requestDetail = JSON.parseObject(decrypt).toJavaObject(RequestDetail.class);
            }
            return requestDetail;
        } catch (Exception e) {
            // Any parse, Base64 or decrypt failure surfaces as a GlobalSystemException.
            throw new GlobalSystemException(e);
        }
    }

    private Response sendRequest(RequestDetail requestDetail, MultipartFile[] files, SseEmitter sseEmitter) throws IOException {
        // The method name is upper-cased, so "get" works. A name that is not a Request.HttpMethod
        // constant throws IllegalArgumentException.
        Request.HttpMethod requestMethod = Request.HttpMethod.valueOf(requestDetail.getMethod().toUpperCase());
        String url = requestDetail.getUrl();
        // URI_PATTERN must provide the named groups domain, path and param. A URL it can't match
        // ends the call with GlobalException.
        Matcher matcher = Constants.URI_PATTERN.matcher(url);
        if (!matcher.find()) {
            throw new GlobalException("url解析失败");
        }
        String domain = matcher.group("domain");
        String path = matcher.group("path");
        String urlParam = matcher.group("param");
        Map<String, Collection<String>> headers = new HashMap<>();
        Map<String, Collection<String>> queries = new HashMap<>();
        // The param object is the default body and is replaced only when config has a "body" list.
        Object queryBody = requestDetail.getParam();
        if (StringUtils.isNotBlank(urlParam)) {
            // request param
            matcher = Constants.URI_PARAMS_PATTERN.matcher(urlParam);
            // Query pairs already in the URL go into a multimap, so a repeated key keeps all its
            // values, and config query values are appended after them.
            while (matcher.find()) {
                queries.computeIfAbsent(matcher.group("key"), k -> new ArrayList<>()).add(matcher.group("value"));
            }
        }
        Map<String, List<RequestPropertiesVo>> config = requestDetail.getConfig();
        if (!CollectionUtils.isEmpty(config)) {
            if (config.containsKey("header")) {
                List<RequestPropertiesVo> headerPropertiesVos = config.get("header");
                // Only checked header rows are sent. Each value is split on ";" into separate
                // values, so "a;b" becomes ["a","b"].
                headerPropertiesVos.stream()
                        .filter(RequestPropertiesVo::isCheck)
                        .forEach(h -> headers.computeIfAbsent(h.getKey(), k -> new ArrayList<>())
                                .addAll(Arrays.asList(h.getValue().toString().split(";"))));
            }
            if (config.containsKey("query")) {
                List<RequestPropertiesVo> queryPropertiesVos = config.get("query");
                // Query rows are filtered by a non-null value, not by the check flag.
                queryPropertiesVos.stream()
                        .filter(o -> Objects.nonNull(o.getValue()))
                        .forEach(item -> queries.computeIfAbsent(item.getKey(), k -> new ArrayList<>())
                                .add(item.getValue().toString()));
            }
            if (config.containsKey("body")) {
                List<RequestPropertiesVo> bodyPropertiesVos = config.get("body");
                Map<String, MultipartFile> groupByFileName = new HashMap<>(0);
                if (Objects.nonNull(files)) {
                    // Uploaded files are indexed by original filename, and when two share a name
                    // the first one is kept.
                    groupByFileName = Arrays.stream(files)
                            .collect(Collectors.toMap(MultipartFile::getOriginalFilename, Function.identity(), (first, same) -> first));
                }
                queryBody = buildBody(bodyPropertiesVos, groupByFileName);
            }
        }

        return requestHandler.execute(domain, path, headers, requestMethod, queryBody, queries, sseEmitter);
    }

    /**
     * Builds a map from the top-level body rows. A row without children contributes its value,
     * with files resolved; a row with children becomes a list built recursively.
     */
    private Map<String, Object> buildBody(List<RequestPropertiesVo> bodyPropertiesVos, Map<String, MultipartFile> groupByFileName) {
        if (CollectionUtils.isEmpty(bodyPropertiesVos)) {
            return new HashMap<>(0);
        }
        Map<String, Object> result = new HashMap<>(bodyPropertiesVos.size() + 1);
        bodyPropertiesVos.forEach(item -> result.put(item.getKey(), CollectionUtils.isEmpty(item.getChildren()) ?
                buildBodyValue(groupByFileName, item) : buildListBody(item.getChildren(), groupByFileName)));
        return result;
    }

    /**
     * Children are positional: their keys are ignored and only their values are added in order. So
     * a row with key "ids" and children 1 and 2 becomes "ids": [1, 2], and a child with its own
     * children becomes a nested list.
     */
    private List<Object> buildListBody(List<RequestPropertiesVo> bodyPropertiesVos, Map<String, MultipartFile> groupByFileName) {
        List<Object> result = new ArrayList<>(bodyPropertiesVos.size() + 1);
        bodyPropertiesVos.forEach(item -> result.add(CollectionUtils.isEmpty(item.getChildren()) ?
                buildBodyValue(groupByFileName, item) : buildListBody(item.getChildren(), groupByFileName)));
        return result;
    }

    @Nullable
    private Object buildBodyValue(Map<String, MultipartFile> groupByFileName, RequestPropertiesVo requestPropertiesVo) {
        Object value = requestPropertiesVo.getValue();
        if (Objects.nonNull(value) && value instanceof JSONArray &&
                Objects.equals(requestPropertiesVo.getType(), "File")) {
            value = ((JSONArray) value).stream()
                    .map(fileName -> groupByFileName.get(fileName.toString())).filter(Objects::nonNull)
                    .toArray(MultipartFile[]::new);
        }
        return value;
    }
}
