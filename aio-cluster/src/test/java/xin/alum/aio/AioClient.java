/*
 * Blocking socket client that speaks each agreement from the client side. send(Packet) frames a
 * packet as a JSON line for Text and Json, as tag and length ints followed by the bytes for Tlv,
 * and as raw protobuf bytes otherwise. read() undoes the same framing, and read(key) skips packets
 * until the wanted key arrives. Static helpers build packets, find a client's server-side channel
 * and wait for a session count.
 */
package xin.alum.aio;

import com.google.protobuf.Any;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.netty.channel.Channel;

import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;

/**
 * 测试用Socket客户端：按协议写出与读取 Packet
 */
class AioClient implements Closeable {
    static final int PORT = 19326;
    static final JsonFormat.TypeRegistry TYPES = JsonFormat.TypeRegistry.newBuilder().add(Aio.getDescriptor().getMessageTypes()).build();

    final Socket socket;
    final Aio.Agreement agreement;
    final DataInputStream in;
    final DataOutputStream out;

    AioClient(Aio.Agreement agreement) throws IOException {
        this(new Socket("localhost", PORT), agreement);
    }

    AioClient(Socket socket, Aio.Agreement agreement) throws IOException {
        this.socket = socket;
        this.agreement = agreement;
        // The five-second read timeout turns a missing reply into a SocketTimeoutException rather
        // than a hung test.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    static Aio.Packet packet(String key, String text) {
        // Every test packet carries timestamp 42 and an Aio.Data holding the text, packed into an
        // Any.
        return Aio.Packet.newBuilder().setKey(key).setTimestamp(42)
                .setData(Any.pack(Aio.Data.newBuilder().setData(text).build())).build();
    }

    /**
     * ProtoBuf/Tlv 以 Login 握手；Text/Json 的首批字节即握手(也会被广播，key为login)
     */
    AioClient handshake(String token) throws IOException {
        boolean text = agreement == Aio.Agreement.Text || agreement == Aio.Agreement.Json;
        return send(text ? packet("login", token) : login(token));
    }

    static Aio.Packet login(String token) {
        return Aio.Packet.newBuilder().setKey("login").setData(Any.pack(Aio.Login.newBuilder().setToken(token).build())).build();
    }

    static String toJson(Aio.Packet p) throws IOException {
        return JsonFormat.printer().usingTypeRegistry(TYPES).omittingInsignificantWhitespace().print(p);
    }

    AioClient send(Aio.Packet p) throws IOException {
        switch (agreement) {
            case Text:
            case Json:
                return send((toJson(p) + "\n").getBytes(StandardCharsets.UTF_8));
            case Tlv:
                // There is no break here: after the tag 4 and the body length, control falls into
                // default, which writes the protobuf body. For example, a 10-byte packet goes out
                // as 4, then 10, then the 10 bytes.
                out.writeInt(4);
                out.writeInt(p.getSerializedSize());
            default:
                return send(p.toByteArray());
        }
    }

    AioClient send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
        return this;
    }

    /**
     * 读到指定key的 Packet 为止
     */
    Aio.Packet read(String key) throws IOException {
        Aio.Packet p;
        do {
            p = read();
        } while (!p.getKey().equals(key));
        return p;
    }

    Aio.Packet read() throws IOException {
        switch (agreement) {
            case Text:
            case Json:
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // Collects bytes up to the newline, which is dropped, and decodes them as UTF-8
                // afterwards; end of stream before the newline raises "closed".
                for (int b = in.read(); b != '\n'; b = in.read()) {
                    if (b < 0) throw new IOException("closed");
                    line.write(b);
                }
                return fromJson(line.toString(StandardCharsets.UTF_8));
            case Tlv:
                // The tag must equal DATA_TYPE_REPLY, and the following length int sizes the body,
                // which is read in full.
                if (in.readInt() != AioConstant.DATA_TYPE_REPLY) throw new IOException("tag");
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                return Aio.Packet.parseFrom(body);
            default:
                byte[] buf = new byte[8192];
                // Parses whatever a single read returns, up to 8192 bytes, as one whole Packet.
                int n = in.read(buf);
                if (n < 0) throw new IOException("closed");
                return Aio.Packet.parseFrom(Arrays.copyOf(buf, n));
        }
    }

    static Aio.Packet fromJson(String text) throws IOException {
        Aio.Packet.Builder builder = Aio.Packet.newBuilder();
        JsonFormat.parser().usingTypeRegistry(TYPES).merge(text, builder);
        return builder.build();
    }

    /**
     * 连接被服务端关闭时返回
     */
    boolean closedByServer() throws IOException {
        try {
            while (in.read() >= 0) ;
            return true;
        } catch (java.net.SocketException e) {
            return true;
        }
    }

    /**
     * 服务端对应的连接通道
     */
    Channel channel(Sessions sessions) {
        // The server sees this client's local port as its channel's remote port; if no channel
        // matches, NoSuchElementException is thrown.
        return sessions.stream().filter(ch -> ((InetSocketAddress) ch.remoteAddress()).getPort() == socket.getLocalPort()).findFirst().orElseThrow();
    }

    static void awaitSessions(Sessions sessions, int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds, then fails with the count
        // actually reached.
        for (int i = 0; i < 100 && sessions.size() != count; i++) Thread.sleep(50);
        if (sessions.size() != count) throw new AssertionError("sessions: " + sessions.size());
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
