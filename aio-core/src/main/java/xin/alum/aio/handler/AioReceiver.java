/*
 * Default receive callbacks. All three handshake overloads return true. Each new connection is
 * bound as an anonymous user keyed by its channel id. Text and binary frames are decoded into a
 * protobuf Packet, wrapped as Events and passed to onRecive, which forwards them to the injected
 * Sessions. Kicks, pings and closes are only logged, and onKick also returns the notice event for
 * the kicked connection.
 */
package xin.alum.aio.handler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aio.Aio;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioClose;
import xin.alum.aio.constant.AioPlatform;
import xin.alum.aio.groups.Session;
import xin.alum.aio.groups.SessionGroups;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Events;
import xin.alum.aio.model.ProtoUtil;
import xin.alum.aio.util.GZipUtil;

public class AioReceiver implements AioReceive {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    @Autowired
    protected Sessions sessions;//用户消息发送处理类
    @Autowired
    protected SessionGroups groups;//全局消息处理类

    @Override
    public boolean onHandShake(Channel ch, FullHttpRequest req, FullHttpResponse res) {
        return true;
    }

    @Override
    public boolean onHandShake(Channel ch, ByteBuf byteBuf) {
        return true;
    }

    @Override
    public boolean onHandShake(Channel ch, String token) {
        return true;
    }

    @Override
    public void onHandShaked(Channel ch) {
        //创建连接默认是匿名用户，后续可以通过用户信息进行绑定
        if (sessions != null) {
            // Until user info is bound later, the channel id serves as the user id, with platform
            // NON. The null check lets this run when no Sessions bean was injected.
            sessions.bindUser(ch, ch.id().toString(), AioPlatform.NON, "");
        }
    }

    @Override
    public void onPing(Channel ch) {
        logger.debug("{} 用户【{}】通过{}发来PING", ch, ch.attr(AioAttr.UID), ch.attr(AioAttr.PLATFORM));
    }

    @Override
    public void onText(Channel ch, String text) {
        // The text is un-gzipped according to the global gzip setting before it is parsed, so the
        // client's compression must match that setting.
        text = GZipUtil.ungzip(Aio.properties.getGzip(), text);
        ProtoUtil protoUtil = new ProtoUtil(xin.alum.aio.model.Aio.Data.getDescriptor());
        xin.alum.aio.model.Aio.Packet p = (xin.alum.aio.model.Aio.Packet) protoUtil.toProto(xin.alum.aio.model.Aio.Packet.newBuilder(), text);
        // Unlike onByte, this path builds the event without the packet timestamp.
        this.onRecive(ch, new Events(p.getKey(), p.getData()));
    }

    @Override
    public void onByte(Channel ch, ByteBuf in) {
        try {
            // Binary-agreement frames are logged and dropped. Any other agreement, including an
            // unset attribute, is parsed as a protobuf Packet read straight from the buffer.
            if (ch.attr(AioAttr.AGREEMENT).get() == xin.alum.aio.model.Aio.Agreement.Binary) {
                logger.error("{} {}协议未实现", ch, xin.alum.aio.model.Aio.Agreement.Binary);
                return;
            }else {
                xin.alum.aio.model.Aio.Packet m = xin.alum.aio.model.Aio.Packet.parseFrom(new ByteBufInputStream(in));
                this.onRecive(ch,new Events(m.getKey(),m.getTimestamp(),m.getData()));
            }
        } catch (Exception e) {
            // Parse errors are logged here and not rethrown, so they never reach the pipeline's
            // exceptionCaught.
            logger.error("{} 数据解析异常,{},{}", ch.id(),e.getMessage(),e);
        }
    }

    @Override
    public void onRecive(Channel ch, Events s) {
        // By default, every decoded event goes to Sessions.sends. Override this to handle messages
        // differently.
        sessions.sends(s);
    }

    @Override
    public Events onKick(Channel old, Session session) {
        logger.warn("{} 用户【{}】通过{}-{}登录", old, session.getUid(), session.getPlatform(), session.getClientIp());
        // The event has key "kick" and text naming the platform and client IP of the login that
        // displaced the old channel.
        return new Events("kick", String.format("您已通过[%s-%s]登录", session.getPlatform(), session.getClientIp()));
    }

    @Override
    public void onClose(Channel ch, AioClose close) {
        // The connection count falls back to 0 when Sessions was not injected.
        logger.warn("{} UID-{}在PF-{},因{}而关闭,连接数{}.", ch, ch.attr(AioAttr.UID), ch.attr(AioAttr.PLATFORM), close.name(), sessions != null ? sessions.size() : 0);
    }
}
