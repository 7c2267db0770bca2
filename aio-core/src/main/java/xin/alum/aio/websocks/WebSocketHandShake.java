package xin.alum.aio.websocks;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * Decides whether an upgrade is accepted; a rejected request gets this response, initially
 * FORBIDDEN.
 */
public interface WebSocketHandShake {
    /**
     * WebSocket 握手
     *
     * @param channel 连接通道
     * @param request 升级请求
     * @param response 握手应答，可设置头部；拒绝时作为错误应答发出
     * @return 是否接受
     */
    boolean onHandShake(Channel channel, FullHttpRequest request, FullHttpResponse response);
}
