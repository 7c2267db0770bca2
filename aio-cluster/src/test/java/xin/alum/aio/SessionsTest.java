/*
 * Exercises user binding and group sending over Tlv connections. login opens a client whose token
 * is the uid, waits for the online count, then binds the server-side channel to that user and
 * platform. expect reads packets strictly in order.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.constant.AioPlatform;
import xin.alum.aio.groups.SessionGroups;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Events;

/**
 * 用户与会话组：同用户同终端互踢，按用户、排除自己、按组发送
 */
@SpringBootTest(classes = {AioApplication.class, RecordingReceiver.class}, properties = {"alum.aio.port=" + AioClient.PORT, "alum.aio.agreement=Tlv"})
class SessionsTest {
    @Autowired
    Sessions sessions;
    @Autowired
    SessionGroups groups;

    AioClient login(String uid, AioPlatform platform, int online) throws Exception {
        AioClient c = new AioClient(Aio.Agreement.Tlv).handshake(uid);
        AioClient.awaitSessions(sessions, online);
        // Every client uses device "d", so users differ only by uid and platform.
        sessions.bindUser(c.channel(sessions), uid, platform, "d");
        return c;
    }

    /**
     * 读到的key依次为 keys；每次发送后以全体广播的 mark 收尾，未收到的消息即不会出现在 mark 之前
     */
    void expect(AioClient c, String... keys) throws Exception {
        for (String key : keys) assertEquals(key, c.read().getKey());
    }

    @Test
    void duplicateLoginKicksOlderConnection() throws Exception {
        RecordingReceiver.CLOSES.clear();
        try (AioClient ios = login("u1", AioPlatform.IOS, 1); AioClient android = login("u1", AioPlatform.ANDROID, 2);
             AioClient newer = login("u1", AioPlatform.IOS, 3)) {
            // The third login is the same user on the same platform as the first, so the first is
            // kicked and closed with KILL while the Android session stays.
            expect(ios, "kick");
            assertTrue(ios.closedByServer());
            assertEquals(AioClose.KILL, RecordingReceiver.nextClose());
            sessions.sends(new Events<>("mark"));
            expect(android, "mark");
            expect(newer, "mark");
        }
    }

    @Test
    void userAndGroupSends() throws Exception {
        try (AioClient a = login("u1", AioPlatform.IOS, 1); AioClient b = login("u1", AioPlatform.ANDROID, 2);
             AioClient c = login("u2", AioPlatform.IOS, 3)) {
            Channel chA = a.channel(sessions), chC = c.channel(sessions);
            // Trace: a and b are u1, and c is u2. to-u1 reaches a and b, and not-a reaches
            // everyone except a. to-g reaches group members a and c; after a is unbound, only c
            // gets to-g-without-a. After u2 exits, nobody is left for to-empty-g, and the empty
            // uid reaches nobody. mark reaches all three.
            sessions.send("u1", new Events<>("to-u1"));
            sessions.sends(chA, new Events<>("not-a"));
            groups.bind(chA, "g");
            groups.bind(chC, "g");
            groups.sends("g", new Events<>("to-g"));
            groups.unbind(chA, "g");
            groups.sends("g", new Events<>("to-g-without-a"));
            groups.exit("u2", "g");
            groups.sends("g", new Events<>("to-empty-g"));
            sessions.send("", new Events<>("to-nobody"));
            sessions.sends(new Events<>("mark"));
            expect(a, "to-u1", "to-g", "mark");
            expect(b, "to-u1", "not-a", "mark");
            expect(c, "not-a", "to-g", "to-g-without-a", "mark");
        }
    }
}
