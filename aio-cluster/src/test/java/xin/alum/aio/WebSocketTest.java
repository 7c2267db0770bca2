/*
 * Opens WebSocket clients with the JDK HttpClient on the port the socket tests use. It checks
 * broadcasting with Json text frames and with ProtoBuf binary frames, a ping answered by a pong,
 * and a refused upgrade. Each client's listener puts every received frame on a queue: text as a
 * String, binary as a byte[], and a pong as the marker "pong". The tests poll those queues with
 * five-second limits.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.model.Aio;

/**
 * 同一端口的 WebSocket：Json 走文本帧，ProtoBuf 走二进制帧
 */
@SpringBootTest(classes = {AioApplication.class, RecordingReceiver.class}, properties = "alum.aio.port=" + AioClient.PORT)
class WebSocketTest {
    // A Json chat packet whose data is an Any holding an aio.Data with the text hi.
    static final String CHAT = "{\"key\":\"chat\",\"data\":{\"@type\":\"type.googleapis.com/aio.Data\",\"data\":\"hi\"}}";

    static WebSocket open(String path, BlockingQueue<Object> frames) throws Exception {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + AioClient.PORT + path), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                frames.add(data.toString());
                // Each callback requests one more frame, because the JDK WebSocket delivers
                // nothing further without that demand. Returning null marks the data as consumed
                // at once.
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                frames.add(bytes);
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
                frames.add("pong");
                ws.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
    }

    /**
     * 两个客户端连接，第一个发出消息，两者收到的帧进入 a、b；返回第一个客户端
     */
    static WebSocket broadcast(Aio.Agreement agreement, Function<WebSocket, ?> send, BlockingQueue<Object> a, BlockingQueue<Object> b) throws Exception {
        xin.alum.aio.Aio.properties.setAgreement(agreement);
        WebSocket wa = open("/", a);
        open("/", b);
        // The pause gives the server time to register both connections before the first one sends,
        // since no reply is awaited after opening.
        Thread.sleep(300);
        send.apply(wa);
        return wa;
    }

    @Test
    void jsonTextFrames() throws Exception {
        BlockingQueue<Object> a = new LinkedBlockingQueue<>(), b = new LinkedBlockingQueue<>();
        WebSocket wa = broadcast(Aio.Agreement.Json, ws -> ws.sendText(CHAT, true), a, b);
        for (BlockingQueue<Object> frames : List.of(a, b)) {
            String text = (String) frames.poll(5, TimeUnit.SECONDS);
            assertEquals("hi", AioClient.fromJson(text).getData().unpack(Aio.Data.class).getData());
        }
        wa.sendPing(ByteBuffer.wrap(new byte[]{1}));
        // The pong must be the next frame on a's queue after the broadcast chat.
        assertEquals("pong", a.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void protoBufBinaryFrames() throws Exception {
        BlockingQueue<Object> a = new LinkedBlockingQueue<>(), b = new LinkedBlockingQueue<>();
        broadcast(Aio.Agreement.ProtoBuf, ws -> ws.sendBinary(ByteBuffer.wrap(AioClient.packet("chat", "bin").toByteArray()), true), a, b);
        for (BlockingQueue<Object> frames : List.of(a, b)) {
            // Binary frames carry the raw Packet bytes, which are parsed directly.
            Aio.Packet p = Aio.Packet.parseFrom((byte[]) frames.poll(5, TimeUnit.SECONDS));
            assertEquals("bin", p.getData().unpack(Aio.Data.class).getData());
        }
    }

    @Test
    void refusedHandshakeGetsHttpError() throws Exception {
        RecordingReceiver.CLOSES.clear();
        ExecutionException e = assertThrows(ExecutionException.class, () -> open("/bad", new LinkedBlockingQueue<>()));
        // The server answers the "/bad" upgrade with HTTP 403, which reaches the test as the
        // response status on the cause. The refusal is also recorded as a HANDSHAKE close.
        assertEquals(403, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
        assertEquals(AioClose.HANDSHAKE, RecordingReceiver.nextClose());
    }
}
