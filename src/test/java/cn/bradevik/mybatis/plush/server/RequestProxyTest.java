/*
 * Drives the request proxy endpoints with multipart forms that hold a JSON request detail and
 * optional files. The proxy calls this application's own test endpoints. The tests cover plain and
 * encrypted details, query values from both url and config, multipart bodies with lists and files,
 * downloads, server-sent events and an unparsable url.
 */
package cn.bradevik.mybatis.plush.server;

import cn.bradevik.mybatis.plush.server.util.crypto.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The proxy calls this application's own /test endpoints on 127.0.0.1.
 */
@ExtendWith(OutputCaptureExtension.class)
class RequestProxyTest extends ApiTest {

    /**
     * Sets a name and a file name but no content type, so the text travels as bytes.
     */
    private static HttpEntity<byte[]> part(String name, String fileName, String content) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDispositionFormData(name, fileName);
        return new HttpEntity<>(content.getBytes(StandardCharsets.UTF_8), headers);
    }

    private String target(String path) {
        return "http://127.0.0.1:" + port + "/mybatis-plush/test/" + path;
    }

    /** sends a request detail, plain with the header or encrypted without it, with files */
    private ResponseEntity<String> send(String path, String reqDetail, boolean plain, String... files) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        String detail = json(reqDetail);
        // Encrypted mode replaces the JSON with Base64 of CryptoUtil.encrypt under a fixed key,
        // which the server must share to read it.
        if (!plain) {
            byte[] key = "0request/api/req".getBytes(StandardCharsets.UTF_8);
            detail = Base64.getEncoder().encodeToString(CryptoUtil.encrypt(detail.getBytes(StandardCharsets.UTF_8), key));
        }
        form.add("reqDetail", part("reqDetail", "reqDetail.json", detail));
        // files alternate name and content, so "a.txt","hello" becomes one part named files with
        // file name a.txt; an odd count throws at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            form.add("files", part("files", files[i], files[i + 1]));
        }
        // Plain mode adds the header from ApiTest and encrypted mode sends none; either way the
        // content type is multipart.
        HttpHeaders headers = plain ? plain(MediaType.MULTIPART_FORM_DATA) : new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity(path, new HttpEntity<>(form, headers), String.class);
    }

    @Test
    void plainAndEncryptedDetailAnswerTargetBody() {
        String detail = "{'method':'get','url':'" + target("pa/{id}") + "','config':{'query':[{'key':'id','value':'42'}]}}";
        // The same request is sent plain and then encrypted, and both must relay the target's
        // body.
        for (boolean plain : new boolean[]{true, false}) {
            ResponseEntity<String> answer = send("/request/api/req", detail, plain);
            assertThat(answer.getStatusCodeValue()).isEqualTo(200);
            // The target's answer is relayed in the body, so query id 42 gives data hello：42.
            assertThat(answer.getBody()).contains("\"data\":\"hello：42\"");
        }
    }

    @Test
    void multipartBodyWithHeadersListsAndFiles(CapturedOutput output) {
        // The Content-Type entry with check false is dropped, so only multipart/form-data is sent.
        // ids children become list values. File entries name uploaded parts, and none.txt matches
        // no upload.
        String detail = "{'method':'post','url':'" + target("upload") + "','config':{"
                + "'header':[{'key':'Content-Type','value':'multipart/form-data','check':true},{'key':'Content-Type','value':'text/plain','check':false}],"
                + "'body':[{'key':'userName','value':'bob'},{'key':'ids','children':[{'value':'1'},{'value':'2'}]},"
                + "{'key':'file','type':'File','value':['a.txt']},{'key':'files','type':'File','value':['a.txt','b.txt','none.txt']}]}}";
        ResponseEntity<String> answer = send("/request/api/req", detail, true, "a.txt", "hello", "b.txt", "world123");
        assertThat(answer.getStatusCodeValue()).isEqualTo(200);
        // The target logs its bound form: file=5 and files=[5, 8] are the byte lengths of hello
        // and world123, and none.txt is left out.
        assertThat(output.getAll()).contains("UploadVo{ids=[1, 2], userName='bob', file=5, files=[5, 8]}");
    }

    @Test
    void queryKeyInUrlAndConfigKeepsBothValues() {
        // The id in the url and the id in config are both sent, giving 3,4 in url-then-config
        // order.
        String detail = "{'method':'get','url':'" + target("pa/{id}") + "?id=3','config':{'query':[{'key':'id','value':'4'}]}}";
        assertThat(send("/request/api/req", detail, true).getBody()).contains("\"data\":\"hello：3,4\"");
    }

    @Test
    void sampleUploadAndDownloadThroughProxy() throws Exception {
        // A temp file outside the files directory, which the download target must refuse.
        Path outside = Files.writeString(Files.createTempFile("proxy", ".txt"), "outside");
        String detail = "{'method':'get','url':'" + target("download") + "?filePath=" + outside + "'}";
        assertThat(send("/request/api/req", detail, true).getBody()).contains("illegal file path");
        // A relative filePath resolves under target/test-data/files, the configured file location.
        Files.writeString(Files.createDirectories(Paths.get("target/test-data/files")).resolve("proxy.txt"), "downloaded");
        detail = "{'method':'get','url':'" + target("download") + "?filePath=proxy.txt'}";
        // The downloaded bytes are relayed as the whole body, not wrapped in a Response.
        assertThat(send("/request/api/req", detail, true).getBody()).isEqualTo("downloaded");
        detail = "{'method':'post','url':'" + target("up1") + "','config':{'header':[{'key':'Content-Type','value':'multipart/form-data','check':true}],"
                + "'body':[{'key':'file','type':'File','value':['c.txt']}]}}";
        // up1 answers 400 unless its file part arrives
        assertThat(send("/request/api/req", detail, true, "c.txt", "c").getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void sseEventsAreRelayed() {
        // The header is forwarded to the target like the one ApiTest sends directly; num 2 yields
        // events with ids 1 and 2 whose data echoes num.
        String detail = "{'method':'post','url':'" + target("sse") + "','param':{'num':'2'},"
                + "'config':{'header':[{'key':'Attempt-Decry-Encry','value':'1','check':true}]}}";
        String events = send("/request/api/reqSSE", detail, true).getBody();
        assertThat(events).contains("id:1", "id:2", "\"num\":\"2\"");
    }

    @Test
    void unparsableUrlIsRefused() {
        // Port x cannot be parsed, so the proxy answers 400 with a fixed text.
        ResponseEntity<String> answer = send("/request/api/req", "{'method':'get','url':'http://h:x/y'}", true);
        assertThat(answer.getStatusCodeValue()).isEqualTo(400);
        assertThat(answer.getBody()).isEqualTo("url解析失败");
    }
}
