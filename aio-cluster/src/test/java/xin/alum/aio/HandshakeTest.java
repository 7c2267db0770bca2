/*
 * Loads RecordingReceiver next to the application so it takes the place of the default receiver
 * bean. The test then checks that a handshake carrying "bad" is refused for both a ProtoBuf and a
 * Text client. The server must end the connection, and the recorded close reason must be
 * HANDSHAKE.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.model.Aio;

/**
 * 应用自己的 AioReceive 替代 AioReceiver：握手被拒即以 HANDSHAKE 关闭
 */
@SpringBootTest(classes = {AioApplication.class, RecordingReceiver.class}, properties = "alum.aio.port=" + AioClient.PORT)
class HandshakeTest {

    @BeforeEach
    void clear() {
        // CLOSES is static and outlives each case, so clearing it stops earlier closes from being
        // taken as this case's.
        RecordingReceiver.CLOSES.clear();
    }

    @ParameterizedTest
    @EnumSource(value = Aio.Agreement.class, names = {"ProtoBuf", "Text"})
    void refusedHandshakeCloses(Aio.Agreement agreement) throws Exception {
        xin.alum.aio.Aio.properties.setAgreement(agreement);
        try (AioClient a = new AioClient(agreement)) {
            a.handshake("bad");
            assertTrue(a.closedByServer());
        }
        // nextClose returns null after ten seconds without a close, which fails the assertion.
        assertEquals(AioClose.HANDSHAKE, RecordingReceiver.nextClose());
    }
}
