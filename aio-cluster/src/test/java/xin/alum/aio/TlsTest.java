/*
 * Starts the server with alum.aio.ssl=true and connects a ProtoBuf client through a TLS socket,
 * checking that login and broadcast work over the encrypted stream.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Aio;

/**
 * alum.aio.ssl=true：经TLS登录并广播
 */
@SpringBootTest(properties = {"alum.aio.port=" + AioClient.PORT, "alum.aio.ssl=true"})
class TlsTest {
    @Autowired
    Sessions sessions;

    @Test
    void loginAndBroadcastOverTls() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // The trust manager checks nothing, so the handshake completes with whatever certificate
        // the server presents.
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (AioClient a = new AioClient(tls.getSocketFactory().createSocket("localhost", AioClient.PORT), Aio.Agreement.ProtoBuf)) {
            a.handshake("a");
            AioClient.awaitSessions(sessions, 1);
            a.send(AioClient.packet("chat", "secret"));
            // The first packet read is the chat, broadcast back to the only session.
            assertEquals("secret", a.read().getData().unpack(Aio.Data.class).getData());
        }
    }
}
