/*
 * Test receiver that refuses any handshake where "bad" appears, whether in the token, in the first
 * bytes read as UTF-8, or in the HTTP request URI. It queues each close reason for tests to take
 * with nextClose.
 */
package xin.alum.aio;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.handler.AioReceiver;

/**
 * 应用自己的回调：拒绝含 bad 的握手，记录每次关闭的原因
 */
public class RecordingReceiver extends AioReceiver {
    /**
     * Static so that tests can read it without the bean; tests clear it before acting because it
     * outlives each case.
     */
    static final BlockingQueue<AioClose> CLOSES = new LinkedBlockingQueue<>();

    @Override
    public boolean onHandShake(Channel ch, String token) {
        return !token.contains("bad");
    }

    @Override
    public boolean onHandShake(Channel ch, ByteBuf first) {
        return !first.toString(CharsetUtil.UTF_8).contains("bad");
    }

    @Override
    public boolean onHandShake(Channel ch, FullHttpRequest req, FullHttpResponse res) {
        return !req.uri().contains("bad");
    }

    @Override
    public void onClose(Channel ch, AioClose close) {
        CLOSES.add(close);
        // Delegating keeps the default close handling after the reason is recorded.
        super.onClose(ch, close);
    }

    static AioClose nextClose() throws InterruptedException {
        // Waits up to ten seconds and returns null if nothing was closed.
        return CLOSES.poll(10, TimeUnit.SECONDS);
    }
}
