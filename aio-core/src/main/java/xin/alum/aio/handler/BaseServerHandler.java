/*
 * Base for the server's Netty inbound handlers. It tracks why a channel closes in aioClose and
 * reports that reason to Aio.request.onClose once the channel goes inactive. Configuration and the
 * receiver are looked up from the Spring context on every call. ALL_IDLE events increment a
 * per-channel ping counter kept as a channel attribute, and the channel is closed with reason
 * HEARTBEAT once the counter exceeds the configured attempts. Subclasses supply channelRead0.
 */
package xin.alum.aio.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import xin.alum.aio.Aio;
import xin.alum.aio.config.AioConfig;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioClose;
import xin.alum.aio.util.ApplicationContextUtil;

public abstract class BaseServerHandler<T> extends SimpleChannelInboundHandler<T> {

    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());

    /**
     * Stays CLIENT_CLOSE unless onClose or exceptionCaught sets it before the channel goes
     * inactive.
     */
    private AioClose aioClose = AioClose.CLIENT_CLOSE;

    protected AioConfig getProperties() {
        return ApplicationContextUtil.getBean(AioConfig.class);
    }

    protected AioReceive getAioReceiver() {
        return ApplicationContextUtil.getBean(AioReceive.class);
    }

    public void onClose(Channel ch, AioClose aioClose) {
        // The reason is stored before close, so channelInactive, which follows the close, reports
        // it.
        this.aioClose = aioClose;
        if (ch.isActive()) {
            //TODO: 考虑要不要close
            ch.closeFuture();
            ch.close();
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("{}UID-{},Exception", ctx.channel(), ctx.channel().attr(AioAttr.UID), cause);
        // This only records EXCEPTION as the reason; the channel is not closed here.
        aioClose = AioClose.EXCEPTION;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // A null reason is reported as CLOSE.
        Aio.request.onClose(ctx.channel(), aioClose == null ? AioClose.CLOSE : aioClose);
        super.channelInactive(ctx);
    }

    protected abstract void channelRead0(ChannelHandlerContext ctx, T msg) throws Exception;

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Events other than idle events are swallowed here and not passed to later handlers.
        if (!(evt instanceof IdleStateEvent))
            return;

        if (((IdleStateEvent) evt).state() == IdleState.ALL_IDLE) {
            // 读写均空闲时进行心跳计数，超过次数则关闭连接
            heartBeat(ctx.channel());
        }
    }

    protected void heartBeat(Channel ch) {
        Attribute<Integer> pin = ch.attr(AioAttr.PING_COUNT);
        // An unset counter counts as 0. With attempts 3, idle events one to four raise the count
        // to 4, and the fifth sees 4 > 3 and closes. If no config bean is found, the count only
        // grows and never closes the channel.
        int pingCount = pin.get() == null ? 0 : pin.get();
        if (getProperties() != null && pingCount > getProperties().getIdle().getAttempts()) {
            this.onClose(ch, AioClose.HEARTBEAT);
        } else {
            ch.attr(AioAttr.PING_COUNT).set(++pingCount);
        }
    }
}
