/*
 * Sends one request in the encrypted transport form and checks that the answer comes back
 * encrypted with the same key. The plaintext body is encrypted, Base64 encoded and split into a
 * JSON array of two strings. The answer is a JSON string that is Base64 decoded, decrypted and
 * parsed into a response carrying code and data.
 */
package cn.bradevik.mybatis.plush.server;

import cn.bradevik.mybatis.plush.server.util.crypto.CryptoUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

class TransportTest extends ApiTest {

    @Test
    void encryptedRequestGetsEncryptedAnswer() throws Exception {
        template("crypt.one", "<select id=\"one\" resultType=\"map\">select #{p.word} as word</select>");
        // key: the path less the context path, left-padded with '0' to 16 characters
        byte[] key = "0/select/findAll".getBytes(StandardCharsets.UTF_8);
        byte[] request = CryptoUtil.encrypt(json("{'flag':'crypt.one','params':{'word':'hi'}}").getBytes(StandardCharsets.UTF_8), key);
        String base64 = Base64.getEncoder().encodeToString(request);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The Base64 text is split at character 10 into two array elements, so the request is sent
        // in pieces that must be joined before decoding.
        String body = JSON.toJSONString(List.of(base64.substring(0, 10), base64.substring(10)));

        String answer = rest.postForObject("/select/findAll", new HttpEntity<>(body, headers), String.class);

        // The answer body is a JSON string holding the Base64 ciphertext, so it is parsed as a
        // String before decoding.
        byte[] plain = CryptoUtil.decrypt(Base64.getDecoder().decode(JSON.parseObject(answer, String.class)), key);
        JSONObject response = JSON.parseObject(new String(plain, StandardCharsets.UTF_8));
        assertThat(response.getIntValue("code")).isEqualTo(200);
        assertThat(response.getJSONArray("data").getJSONObject(0).getString("word")).isEqualTo("hi");
    }
}
