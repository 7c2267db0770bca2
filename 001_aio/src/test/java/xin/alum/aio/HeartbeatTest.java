package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.model.Aio;

/**
 * 读写均空闲超过重试次数即关闭
 */
@SpringBootTest(classes = {AioApplication.class, RecordingReceiver.class},
        properties = {"alum.aio.port=" + AioClient.PORT, "alum.aio.idle.all=1", "alum.aio.idle.attempts=1"})
class HeartbeatTest {

    @Test
    void silentConnectionIsClosed() throws Exception {
        try (AioClient a = new AioClient(Aio.Agreement.ProtoBuf)) {
            a.handshake("a");
            long start = System.currentTimeMillis();
            assertTrue(a.closedByServer());
            assertTrue(System.currentTimeMillis() - start >= 1500);
        }
        assertEquals(AioClose.HEARTBEAT, RecordingReceiver.nextClose());
    }
}
