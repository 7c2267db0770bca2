/*
 * Runs the server over real sockets and checks each wire agreement end to end. Each case sets the
 * agreement on the shared static properties before opening AioClient connections, and one case
 * also sets the compression; each case then asserts what the clients read back. Several cases wait
 * for the server's session count to return to zero so the next case starts clean. The last case
 * drives the Json pipeline on an EmbeddedChannel without any socket.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.CharsetUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;
import xin.alum.aio.server.ServerInitializer;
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
        // This is set before connecting because a connection uses the agreement in force when it
        // opens; compressedInputIsRead relies on this when it switches agreement while a ProtoBuf
        // client is still open.
        xin.alum.aio.Aio.properties.setAgreement(agreement);
        try (AioClient a = new AioClient(agreement); AioClient b = new AioClient(agreement)) {
            a.handshake("a");
            b.handshake("b");
            AioClient.awaitSessions(sessions, 2);
            a.send(AioClient.packet("chat", "hello"));
            for (AioClient c : new AioClient[]{a, b}) {
                // read("chat") skips other packets, such as the login packets that Text and Json
                // handshakes broadcast.
                Aio.Packet p = c.read("chat");
                assertEquals("hello", p.getData().unpack(Aio.Data.class).getData());
            }
        }
        // Waiting for zero sessions stops this run's connections from inflating the count that the
        // next parameter run waits for.
        AioClient.awaitSessions(sessions, 0);
    }

    @AfterEach
    void plain() {
        // Resets compression so that later cases send and expect uncompressed input.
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
                // The Text client's first line serves as both its handshake and a chat broadcast,
                // so the ProtoBuf client's first read is that chat.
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
            // The non-JSON line must not close the connection, and the next chat must still come
            // back.
            a.handshake("a").send("not json\n".getBytes());
            a.send(AioClient.packet("chat", "still")).read("chat");
        }
    }

    /**
     * Json 协议收到非 Json 的字节：交给 onByte 按 ProtoBuf 解析并广播，只交一次
     */
    @Test
    void nonJsonBytesGoToOnByteOnce() throws Exception {
        xin.alum.aio.Aio.properties.setAgreement(Aio.Agreement.Json);
        try (AioClient a = new AioClient(Aio.Agreement.Json); AioClient b = new AioClient(Aio.Agreement.Json)) {
            a.handshake("a");
            b.handshake("b");
            AioClient.awaitSessions(sessions, 2);
            a.send(timestampFirst(AioClient.packet("one", "x")));
            b.read("one");
            a.send(timestampFirst(AioClient.packet("two", "x")));
            // Once "one" has been read, the very next packet must be "two"; a second delivery of
            // "one" would show up here instead.
            assertEquals("two", b.read().getKey());
        }
    }

    /**
     * Packet 的字节以 timestamp 字段开头：首字节既不是 { 也不是空白
     */
    static byte[] timestampFirst(Aio.Packet p) {
        // Serializing the timestamp alone and then concatenating the rest puts that field first.
        // Protobuf parsing merges the two parts back into one Packet equal to p.
        return Aio.Packet.newBuilder().setTimestamp(p.getTimestamp()).build().toByteString()
                .concat(p.toBuilder().clearTimestamp().build().toByteString()).toByteArray();
    }

    @Test
    void jsonFramesAreReleased() {
        EmbeddedChannel ch = new EmbeddedChannel();
        ServerInitializer.InitAgreement(ch.pipeline(), Aio.Agreement.Json);
        ByteBuf in = Unpooled.copiedBuffer("{\"key\":\"chat\"}", CharsetUtil.UTF_8);
        ch.writeInbound(in);
        assertEquals("{\"key\":\"chat\"}", ch.readInbound());
        // A reference count of zero shows that the pipeline released the input buffer after
        // producing the string.
        assertEquals(0, in.refCnt());
    }
}
