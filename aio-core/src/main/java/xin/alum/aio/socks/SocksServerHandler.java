/*
 * Routes each decoded inbound message to the callbacks in xin.alum.aio.Aio.request by its type.
 * Login packets drive the handshake, other packets are wrapped as Events, and raw bytes or strings
 * go to onByte or onText.
 */
package xin.alum.aio.socks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.handler.BaseServerHandler;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Events;

/**
 * Socket server handler
 */
@ChannelHandler.Sharable
public class SocksServerHandler extends BaseServerHandler<Object> {

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) {
        ReferenceCountUtil.retain(msg); // 返回后消息即被自动释放，保留到任务处理完
        // The work is queued on the channel's own executor, so it runs after channelRead0 returns
        // and in order with other tasks for this channel.
        ctx.executor().execute(() -> {
            if (msg instanceof Aio.Packet) {
                Aio.Packet m = (Aio.Packet) msg;
                // A packet whose data holds an Aio.Login is a handshake. An accepted token calls
                // onHandShaked, while a rejected one fires onClose and then closes through the
                // base handler with the HANDSHAKE reason.
                if (m.getData().is(Aio.Login.class)) {
                    try {
                        final Aio.Login login = m.getData().unpack(Aio.Login.class);
                        if (xin.alum.aio.Aio.request.onHandShake(ctx.channel(), login.getToken())) {
                            xin.alum.aio.Aio.request.onHandShaked(ctx.channel());
                        } else {
                            xin.alum.aio.Aio.request.onClose(ctx.channel(), AioClose.HANDSHAKE);
                            super.onClose(ctx.channel(), AioClose.HANDSHAKE);
                        }
                    } catch (Exception exception) {
                        // Failures while unpacking or in the callbacks are only logged here, and
                        // no close call follows.
                        logger.error(exception);
                    }
                } else {
                    Events events = new Events();
                    events.setKey(m.getKey());
                    events.setTimestamp(m.getTimestamp());
                    events.setData(m.getData());
                    xin.alum.aio.Aio.request.onRecive(ctx.channel(), events);
                }
            } else if (msg instanceof ByteBuf) {
                xin.alum.aio.Aio.request.onByte(ctx.channel(), (ByteBuf) msg);
            } else if (msg instanceof String) {
                xin.alum.aio.Aio.request.onText(ctx.channel(), (String) msg);
            } else {
                logger.error("{} 未知消息类型", ctx.channel());
            }
            ReferenceCountUtil.release(msg);
        });
    }
}
