/*
 * Shared cluster cases, run once per bus by subclasses that set the cluster mode. Each case sends
 * through the server-side groups, sessions or cluster beans and asserts what a local socket
 * client, or the static message hook, receives. One case launches a second server process so that
 * each broadcast must reach clients on both servers.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Any;

import io.netty.channel.DefaultChannelId;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioPlatform;
import xin.alum.aio.groups.ClusterFactory;
import xin.alum.aio.groups.Session;
import xin.alum.aio.groups.SessionGroups;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Events;
import xin.alum.aio.model.Notice;

/**
 * 集群模式下，群发、推送与踢下线都经集群总线回到本机的会话
 */
abstract class ClusterTest {
    @Autowired
    Sessions sessions;
    @Autowired
    SessionGroups groups;
    @Autowired
    ClusterFactory cluster;

    @Test
    void eventsComeBackThroughTheCluster() throws Exception {
        try (AioClient a = new AioClient(Aio.Agreement.ProtoBuf)) {
            a.handshake("a");
            AioClient.awaitSessions(sessions, 1);
            Any data = Any.pack(AioClient.packet("inner", "whole"));
            groups.alls(new Events<>("all", data));
            // Comparing the raw Any bytes shows that the packed packet arrives unchanged as the
            // outgoing Packet's data.
            assertArrayEquals(data.toByteArray(), a.read().getData().toByteArray());

            BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
            // Installs a capture in the static message hook; the finally block clears it so later
            // tests do not feed this queue.
            xin.alum.aio.Aio.message = received::add;
            try {
                // Sends by the uid stored on the server-side channel, then expects bytes
                // containing the event key within ten seconds.
                sessions.send(a.channel(sessions).attr(AioAttr.UID).get(), new Events<>("to-message", "x"));
                assertTrue(new String(received.poll(10, TimeUnit.SECONDS)).contains("to-message"));
            } finally {
                xin.alum.aio.Aio.message = null;
            }
        }
    }

    /**
     * 另一台服务器(子进程，Tlv 协议)上的会话同样收到本机的每一条群发
     */
    @Test
    void allsReachEveryServer() throws Exception {
        // Starts a second JVM from the same classpath on the next port, using the Tlv agreement
        // and this run's cluster mode, and logs to target/other-server.log.
        Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                AioApplication.class.getName(), "--alum.aio.port=" + (AioClient.PORT + 1), "--alum.aio.agreement=Tlv",
                "--alum.aio.cluster.mode=" + xin.alum.aio.Aio.properties.getCluster().getMode())
                .redirectErrorStream(true).redirectOutput(new File("target", "other-server.log")).start();
        try (AioClient a = new AioClient(Aio.Agreement.ProtoBuf); AioClient b = new AioClient(connect(AioClient.PORT + 1), Aio.Agreement.Tlv)) {
            a.handshake("a");
            AioClient.awaitSessions(sessions, 1);
            // The "ready" packet coming back to b shows that the child server is accepting and
            // handling traffic before the broadcasts begin.
            b.handshake("b").send(AioClient.packet("ready", "b")).read("ready");
            for (int i = 0; i < 4; i++) {
                groups.alls(new Events<>("all" + i, "x"));
                // Each broadcast must reach both servers' clients, in the order it was sent.
                assertEquals("all" + i, a.read().getKey());
                assertEquals("all" + i, b.read().getKey());
            }
        } finally {
            // Destroying and then waiting ensures the child process has exited before the next
            // test.
            other.destroy();
            other.waitFor();
        }
    }

    static Socket connect(int port) throws Exception {
        // Retries while the child boots: at most 121 attempts, 500 ms apart (about a minute),
        // before rethrowing.
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    @Test
    void noticeAndKickComeBackThroughTheCluster() throws Exception {
        try (AioClient a = new AioClient(Aio.Agreement.ProtoBuf)) {
            a.handshake("a");
            AioClient.awaitSessions(sessions, 1);
            groups.bind(a.channel(sessions), "room");
            Notice notice = new Notice();
            notice.setKey("notice");
            notice.setData("news");
            groups.sends("room", notice);
            assertEquals("news", a.read().getData().unpack(Aio.Data.class).getData());

            sessions.bindUser(a.channel(sessions), "u1", AioPlatform.IOS, "d1");
            // The kick names the same uid and platform but a fresh channel id, another address and
            // another device. The local IOS session for u1 must receive a kick packet and then be
            // closed.
            cluster.kick(new Session("u1", DefaultChannelId.newInstance(), AioPlatform.IOS, "127.0.0.2", "d2"));
            assertEquals("kick", a.read().getKey());
            assertTrue(a.closedByServer());
        }
    }
}
