/*
 * Broadcasts every text message received on the /websocket endpoint to all open connections,
 * including the sender. The container creates one instance per connection: onOpen stores that
 * connection's session and adds the instance to a static list shared by all instances, and onClose
 * removes it. onMessage walks that list and sends the text through each stored session. Errors are
 * only logged.
 */
package cn.bradevik.mybatis.plush.server.core.socket;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/websocket")
public class WebSocket {

    private static final Logger log = LoggerFactory.getLogger(WebSocket.class);

    /**
     * 与某个客户端的连接会话，需要通过它来给客户端发送数据
     */
    private Session session;

    /**
     * 当前所有已建立连接的实例
     */
    private static final List<WebSocket> WEB_SOCKETS = new CopyOnWriteArrayList<>();

    /**
     * 连接建立成功调用的方法
     *
     * @param session 可选的参数。session为与某个客户端的连接会话，需要通过它来给客户端发送数据
     */
    @OnOpen
    public void onOpen(Session session) throws IOException {
        this.session = session;
        // The session is stored before the instance is added, so a broadcast that finds this
        // instance in the list can already call getSession.
        WEB_SOCKETS.add(this);
    }


    /**
     * 当服务端接收到客户端发来的消息时触发，并转发给所有连接
     *
     * @param message 客户端发给的消息
     */
    @OnMessage
    public void onMessage(String message)throws IOException {
        // CopyOnWriteArrayList iterates over a snapshot, so a connection opened or closed during
        // the loop neither throws nor is visited. An IOException from one send leaves the loop,
        // and later sessions in the list do not get the message.
        for (WebSocket webSocket : WEB_SOCKETS) {
            webSocket.getSession().getBasicRemote().sendText(message);
        }
    }


    /**
     * 连接关闭触发
     *
     * @param session 要关闭的session
     */
    @OnClose
    public void onClose(Session session) throws IOException {
        // Removal matches this instance by identity, because WebSocket does not override equals.
        WEB_SOCKETS.remove(this);
    }

    /**
     * 错误事件
     *
     * @param userId  用户id
     * @param session 回话
     * @param error   错误信息
     */
    @OnError
    public void onError(@PathParam("userId") String userId, Session session, Throwable error) throws IOException {
        log.error(error.getMessage(), error);
    }

    /**
     * 获取当前连接的会话
     *
     * @return 回话
     */
    public Session getSession() {
        return session;
    }

}
