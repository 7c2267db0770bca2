package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;
import xin.alum.aio.util.GZipUtil;

/**
 * 两个客户端握手，其一发消息，两者都按协议收到
 */
@SpringBootTest(properties = "alum.aio.port=" + AioClient.PORT)
class AgreementsTest {
    @Autowired
    Sessions sessions;

    @ParameterizedTest
    @EnumSource(value = Aio.Agreement.class, names = {"ProtoBuf", "Tlv", "Text", "Json"})
    void broadcastsToAllSessions(Aio.Agreement agreement) throws Exception {
        xin.alum.aio.Aio.properties.setAgreement(agreement);
        try (AioClient a = new AioClient(agreement); AioClient b = new AioClient(agreement)) {
            a.handshake("a");
            b.handshake("b");
            AioClient.awaitSessions(sessions, 2);
            a.send(AioClient.packet("chat", "hello"));
            for (AioClient c : new AioClient[]{a, b}) {
                Aio.Packet p = c.read("chat");
                assertEquals("hello", p.getData().unpack(Aio.Data.class).getData());
            }
        }
        AioClient.awaitSessions(sessions, 0);
    }

    @AfterEach
    void plain() {
        xin.alum.aio.Aio.properties.setGzip(GZipUtil.GZip.NONE);
    }

    /**
     * 压缩的 ProtoBuf Login 与 base64 压缩的 Text 行照常读取；下发的仍是明文
     */
    @ParameterizedTest
    @EnumSource(value = GZipUtil.GZip.class, names = {"GZIP", "ZIP"})
    void compressedInputIsRead(GZipUtil.GZip gzip) throws Exception {
        xin.alum.aio.Aio.properties.setGzip(gzip);
        xin.alum.aio.Aio.properties.setAgreement(Aio.Agreement.ProtoBuf);
        try (AioClient proto = new AioClient(Aio.Agreement.ProtoBuf)) {
            proto.send(GZipUtil.gzip(gzip, AioClient.login("a").toByteArray()));
            AioClient.awaitSessions(sessions, 1);
            xin.alum.aio.Aio.properties.setAgreement(Aio.Agreement.Text);
            try (AioClient text = new AioClient(Aio.Agreement.Text)) {
                text.send((GZipUtil.gzip(gzip, AioClient.toJson(AioClient.packet("chat", "zipped"))) + "\n").getBytes());
                assertEquals("zipped", proto.read().getData().unpack(Aio.Data.class).getData());
                assertEquals("zipped", text.read("chat").getData().unpack(Aio.Data.class).getData());
            }
        }
        AioClient.awaitSessions(sessions, 0);
    }

    @Test
    void invalidTextLineIsSkipped() throws Exception {
        xin.alum.aio.Aio.properties.setAgreement(Aio.Agreement.Text);
        try (AioClient a = new AioClient(Aio.Agreement.Text)) {
            a.handshake("a").send("not json\n".getBytes());
            a.send(AioClient.packet("chat", "still")).read("chat");
        }
    }
}
