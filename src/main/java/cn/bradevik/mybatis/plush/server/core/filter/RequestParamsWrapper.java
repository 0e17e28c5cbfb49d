/*
 * Request wrapper that decrypts the body when it is read. The body is a JSON array of strings;
 * these are joined into one Base64 text, decoded, and decrypted by CryptoUtil with a 16-byte seed
 * taken from the request path. The result is served from memory. A non-blank Attempt-Decry-Encry
 * header skips all of this.
 */
package cn.bradevik.mybatis.plush.server.core.filter;

import cn.bradevik.mybatis.plush.server.util.crypto.CryptoUtil;

import com.alibaba.fastjson2.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class RequestParamsWrapper extends HttpServletRequestWrapper {
    private final String contextPath;

    public RequestParamsWrapper(HttpServletRequest request, String contextPath) {
        super(request);
        this.contextPath = contextPath;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        ServletInputStream inputStream = super.getInputStream();
        // Any non-blank value of this header returns the container's stream untouched.
        String decryEncryAttempt = getHeader("Attempt-Decry-Encry");
        if (!StringUtils.isBlank(decryEncryAttempt)) {
            return inputStream;
        }

        byte[] byteArray = IOUtils.toByteArray(inputStream);
        boolean empty = Objects.isNull(byteArray) || byteArray.length == 0;
        if (!empty) {
            // The body must be a JSON array of strings. ["QUJD","REVG"] joins to "QUJDREVG".
            String ciphertext = String.join("", JSON.parseArray(byteArray, String.class));
            if (StringUtils.isBlank(ciphertext)) {
                return inputStream;
            }
            byte[] bytes = Base64.getDecoder().decode(ciphertext);
            // The seed depends on the path without the context path. With context "/api",
            // "/api/user/list" becomes "/user/list".
            String url = getRequestURI().replace(contextPath, "");
            // %16s left-pads shorter paths: "/user/list" (10 chars) becomes "000000/user/list".
            // Longer paths are not cut here; the substring keeps their first 16 characters.
            url = String.format("%16s", url).replace(' ', '0');
            byte[] seed = url.substring(0, 16).getBytes(StandardCharsets.UTF_8);
            byte[] decrypt = CryptoUtil.decrypt(bytes, seed);
            // The container stream is kept only so that read listeners can be registered on it.
            inputStream = new CustomServletInputStream(decrypt, inputStream);
        }
        return inputStream;
    }


    /**
     * Serves the decrypted bytes from memory. It is always ready and finished once no bytes
     * remain.
     */
    private static class CustomServletInputStream extends ServletInputStream {

        private final ByteArrayInputStream inputStream;

        private final ServletInputStream defaultInputStream;

        private CustomServletInputStream(byte[] bytes, ServletInputStream defaultInputStream) {
            this.inputStream = new ByteArrayInputStream(bytes);
            this.defaultInputStream = defaultInputStream;
        }

        @Override
        public boolean isFinished() {
            return inputStream.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            this.defaultInputStream.setReadListener(readListener);
        }

        @Override
        public int read() throws IOException {
            return inputStream.read();
        }

    }
}
