package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Any;

import io.netty.channel.DefaultChannelId;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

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
            assertArrayEquals(data.toByteArray(), a.read().getData().toByteArray());

            BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
            xin.alum.aio.Aio.message = received::add;
            try {
                sessions.send(a.channel(sessions).attr(xin.alum.aio.constant.AioAttr.UID).get(), new Events<>("to-message", "x"));
                assertTrue(new String(received.poll(10, TimeUnit.SECONDS)).contains("to-message"));
            } finally {
                xin.alum.aio.Aio.message = null;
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
            cluster.kick(new Session("u1", DefaultChannelId.newInstance(), AioPlatform.IOS, "127.0.0.2", "d2"));
            assertEquals("kick", a.read().getKey());
            assertTrue(a.closedByServer());
        }
    }
}
