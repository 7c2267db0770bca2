/*
 * Starts the server with one-second idle and write timeouts and a receiver that records close
 * reasons, then provokes each timeout. One client stays silent after its handshake; another never
 * reads while large broadcasts pile up.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Events;

/**
 * 读写均空闲超过重试次数即关闭；写出超过 write.time-out 秒未完成即关闭
 */
@SpringBootTest(classes = {AioApplication.class, RecordingReceiver.class},
        properties = {"alum.aio.port=" + AioClient.PORT, "alum.aio.idle.all=1", "alum.aio.idle.attempts=1",
                "alum.aio.idle.reader=0", "alum.aio.write.time-out=1"})
class HeartbeatTest {
    @Autowired
    Sessions sessions;

    @Test
    void silentConnectionIsClosed() throws Exception {
        try (AioClient a = new AioClient(Aio.Agreement.ProtoBuf)) {
            a.handshake("a");
            long start = System.currentTimeMillis();
            assertTrue(a.closedByServer());
            // A close within 1.5 s of the handshake fails this check.
            assertTrue(System.currentTimeMillis() - start >= 1500);
        }
        assertEquals(AioClose.HEARTBEAT, RecordingReceiver.nextClose());
    }

    @Test
    void unreadWritesTimeOut() throws Exception {
        Socket socket = new Socket();
        // A 4 KiB receive buffer set before connecting keeps the client's window small, so unread
        // data backs up at the server quickly.
        socket.setReceiveBufferSize(4096);
        socket.connect(new InetSocketAddress("localhost", AioClient.PORT));
        try (AioClient a = new AioClient(socket, Aio.Agreement.ProtoBuf)) {
            a.handshake("a");
            AioClient.awaitSessions(sessions, 1);
            // Clearing after the session is up drops any close recorded by the previous case.
            RecordingReceiver.CLOSES.clear();
            // 64 events of 8192 characters, about 512 KiB, far exceed what the unread socket can
            // absorb. A write therefore stays unfinished past the one-second write time-out, and
            // the channel closes with EXCEPTION.
            for (int i = 0; i < 64; i++) sessions.sends(new Events<>("big", "x".repeat(8192)));
            assertEquals(AioClose.EXCEPTION, RecordingReceiver.nextClose());
        }
    }
}
