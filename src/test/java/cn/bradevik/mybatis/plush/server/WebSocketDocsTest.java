/*
 * Covers the websocket endpoint and the generated API docs against the server running on its
 * random port. One test connects two clients and expects a message from one to reach both, the
 * sender included. Another test makes a raw handshake and then drops the socket, expecting an
 * error logged from the WebSocket class without a decoding failure. The last test reads the
 * Swagger UI page and the OpenAPI JSON for both the default and the boot group.
 */
package cn.bradevik.mybatis.plush.server;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class WebSocketDocsTest extends ApiTest {

    /**
     * Each incoming text payload goes into the given queue so the test can wait on it with a
     * timeout, and the handshake itself is bounded to 10 seconds.
     */
    private WebSocketSession connect(BlockingQueue<String> received) throws Exception {
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://127.0.0.1:" + port + "/mybatis-plush/websocket").get(10, TimeUnit.SECONDS);
    }

    @Test
    void messageReachesEveryClient() throws Exception {
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        WebSocketSession sender = connect(first);
        WebSocketSession other = connect(second);
        sender.sendMessage(new TextMessage("hello all"));
        // The sender receives its own message as well as the other client.
        assertThat(first.poll(10, TimeUnit.SECONDS)).isEqualTo("hello all");
        assertThat(second.poll(10, TimeUnit.SECONDS)).isEqualTo("hello all");
        sender.close();
        other.close();
    }

    @Test
    void droppedClientReachesOnError(CapturedOutput output) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The handshake is written by hand over a plain socket so the connection can later be
            // cut without any close frame.
            socket.getOutputStream().write(("GET /mybatis-plush/websocket HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time until the blank line that ends the response headers.
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) in.read());
            }
            assertThat(head).startsWith("HTTP/1.1 101");
            // dropped without a close frame
            socket.setSoLinger(true, 0);
        }
        // Polls the captured output up to 100 times at 100 ms, about 10 seconds, because the
        // server notices the reset asynchronously.
        for (int i = 0; i < 100 && !output.getAll().contains("core.socket.WebSocket"); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getAll()).contains("ERROR", "core.socket.WebSocket").doesNotContain("DecodeException");
    }

    @Test
    void apiDocsFollowSwaggerProperties() {
        assertThat(rest.getForEntity("/swagger-ui/index.html", String.class).getStatusCodeValue()).isEqualTo(200);
        Map<String, Map<String, Object>> docs = rest.getForObject("/v3/api-docs", Map.class);
        // The title and the group name are expected to follow the configured swagger properties.
        assertThat(docs.get("info").get("title")).isEqualTo("mybatis plush server");
        // Paths include the /mybatis-plush context path. The default group holds no /error path,
        // which appears only in the boot group.
        assertThat(docs.get("paths")).containsKeys("/mybatis-plush/select/findAll", "/mybatis-plush/request/api/req")
                .allSatisfy((path, operations) -> assertThat(path).doesNotContain("/error"));
        Map<String, Map<String, Object>> group = rest.getForObject("/v3/api-docs?group=boot", Map.class);
        assertThat(group.get("info").get("title")).isEqualTo("boot");
        assertThat(group.get("paths")).containsOnlyKeys("/mybatis-plush/error");
    }
}
