/*
 * Handles one WebSocket connection. The first message, an aggregated HTTP upgrade request, goes to
 * the application's handshake check, and later frames are routed by type to the request callbacks.
 * The handshaker created on acceptance is kept in a field because the close frame needs it, so
 * each connection needs its own handler instance.
 */
package xin.alum.aio.websocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import xin.alum.aio.Aio;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioClose;
import xin.alum.aio.handler.BaseServerHandler;
import xin.alum.aio.util.GZipUtil;

/**
 * WebSocket server handler
 */
public class WebSocketServerHandler extends BaseServerHandler<Object> {

    private WebSocketServerHandshaker handshaker;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        Channel ch = ctx.channel();
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest req = (FullHttpRequest) msg;
            // The response starts as 403 Forbidden. The callback may change it or add headers; on
            // acceptance only its headers go into the upgrade reply.
            FullHttpResponse res = new DefaultFullHttpResponse(req.protocolVersion(), HttpResponseStatus.FORBIDDEN);
            if (Aio.request.onHandShake(ch, req, res)) {
                // The WebSocket URL is taken from the request URI; the null list offers no
                // subprotocols and true allows extensions.
                handshaker = new WebSocketServerHandshakerFactory(req.uri(), null, true).newHandshaker(req);
                // A null handshaker means the client's WebSocket version is not supported.
                if (handshaker == null) {
                    WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch);
                    return;
                }
                handshaker.handshake(ch, req, res.headers(), ch.newPromise());
                // The configured agreement is stored on the channel before onHandShaked runs.
                ch.attr(AioAttr.AGREEMENT).set(Aio.properties.getAgreement());
                Aio.request.onHandShaked(ch);
            } else {
                // The length header lets the client read the refusal body; the channel closes only
                // after that write completes.
                HttpUtil.setContentLength(res, res.content().readableBytes());
                ch.writeAndFlush(res).addListener(f -> onClose(ch, AioClose.HANDSHAKE));
            }
        } else if (msg instanceof TextWebSocketFrame) {
            Aio.request.onText(ch, ((TextWebSocketFrame) msg).text());
        } else if (msg instanceof BinaryWebSocketFrame) {
            // Binary payloads are decompressed by the configured gzip mode before dispatch.
            Aio.request.onByte(ch, GZipUtil.ungzip(Aio.properties.getGzip(), ((BinaryWebSocketFrame) msg).content()));
        } else if (msg instanceof PingWebSocketFrame) {
            Aio.request.onPing(ch);
            // retain gives the pong its own reference to the ping's payload buffer, which the pong
            // reuses.
            ch.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
        } else if (msg instanceof CloseWebSocketFrame) {
            // The close frame is retained because handshaker.close writes it back to the client.
            handshaker.close(ch, ((CloseWebSocketFrame) msg).retain());
        }
    }
}
