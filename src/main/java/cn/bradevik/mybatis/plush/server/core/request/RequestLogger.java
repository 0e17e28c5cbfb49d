/*
 * Formats Feign request, response and I/O error details as multi-line text and writes them at
 * debug level under a key the caller gives. Each method checks a Feign logger level first. HEADERS
 * or higher logs the start line and the headers as JSON, and FULL also adds bodies and error
 * details. Logging a response body uses up its stream, so that method returns a rebuilt response
 * that the caller must use in place of the one it passed in.
 */
package cn.bradevik.mybatis.plush.server.core.request;

import com.alibaba.fastjson2.JSON;

import feign.Request;
import feign.Response;
import feign.Util;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RequestLogger {

    private static final Logger log = LoggerFactory.getLogger(RequestLogger.class);

    /**
     * Each entry starts with a newline, a tab and the key, so a multi-line block lines up in the
     * log.
     */
    protected void log(String configKey, String format, Object... args) {
        log.debug("\n\t{}:{}", configKey, String.format(format, args));
    }

    protected void logRequest(String configKey, feign.Logger.Level logLevel, Request request) {
        if (logLevel.ordinal() >= feign.Logger.Level.HEADERS.ordinal()) {
            StringBuilder logStr = new StringBuilder();
            logStr.append(String.format("\n\t---> %s %s %s", request.httpMethod().name(), request.url(), request.protocolVersion()));
            logStr.append(String.format("\n\trequestHeads: %s", JSON.toJSONString(request.headers())));
            if (request.body() != null && logLevel.ordinal() >= feign.Logger.Level.FULL.ordinal()) {
                // Without a charset the bytes are not decoded, and the body is shown as "Binary
                // data".
                String text = request.charset() != null?new String(request.body(), request.charset()):null;
                logStr.append(String.format("\n\trequestBody: %s", text != null?text:"Binary data"));
            }
            logStr.append(String.format("\n\t---> END (%s-byte body)", request.length()));
            log(configKey, "%s", logStr);
        }
    }

    protected Response logAndRebufferResponse(String configKey,
                                              feign.Logger.Level logLevel, Response response, long elapsedTime) throws IOException {
        // A null response, as the event-stream client returns, passes through untouched and
        // unlogged.
        if(Objects.isNull(response) || logLevel.ordinal() < feign.Logger.Level.HEADERS.ordinal()){
            return response;
        }
        int status = response.status();
        String reason = Objects.nonNull(response.reason()) ? " " + response.reason() : "";
        StringBuilder logStr = new StringBuilder();
        logStr.append(String.format("\n\t<--- %s %s%s (%sms)", response.protocolVersion(), status, reason, elapsedTime));
        logStr.append(String.format("\n\tresponseHeads: %s", JSON.toJSONString(response.headers())));
        // 204 No Content and 205 Reset Content carry no body to read, so they take the zero-byte
        // branch.
        if (response.body() != null && status != 204 && status != 205) {
            // Reads the whole stream, so the original body cannot be read again after this line.
            byte[] bodyData = Util.toByteArray(response.body().asInputStream());
            if (logLevel.ordinal() >= feign.Logger.Level.FULL.ordinal() && bodyData.length > 0) {
                // Line breaks and tabs are stripped so the body prints on one line.
                logStr.append(String.format("\n\tresponseBody: %s", Util.decodeOrDefault(bodyData, Util.UTF_8, "Binary data").replaceAll("[\n\r\t]", "")));
            }
            logStr.append(String.format("\n\t<--- END (%s-byte body)", bodyData.length));
            log(configKey, "%s", logStr);
            // The buffered bytes become the body of a copy, so a later decode still sees the full
            // content.
            return response.toBuilder().body(bodyData).build();
        } else {
            logStr.append(String.format("\n\t<--- END (%s-byte body)", 0));
            log(configKey, "%s", logStr);
            return response;
        }
    }

    /**
     * Returns the exception it was given, so the caller can log and throw it in one statement.
     */
    protected IOException logIOException(String configKey, feign.Logger.Level logLevel, IOException ioe, long elapsedTime) {
        if(logLevel.ordinal() < feign.Logger.Level.FULL.ordinal()){
            return ioe;
        }
        StringBuilder logStr = new StringBuilder();
        logStr.append(String.format("\n\t<--- ERROR %s: %s (%sms)", ioe.getClass().getName(), ioe.getMessage(), elapsedTime));
        logStr.append(String.format("\n\t%s", ioe.getMessage()));
        logStr.append(String.format("\n\t<--- END ERROR"));
        log(configKey, "%s",logStr);
        return ioe;
    }
}
