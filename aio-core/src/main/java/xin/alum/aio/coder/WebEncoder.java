/*
 * Wraps outbound Transportable messages as WebSocket frames chosen by the channel's AGREEMENT
 * attribute. Text and Json send toJson in a text frame, and Binary and ProtoBuf send toProto in a
 * binary frame. Priority ordering comes from BaseEncoder.
 */
package xin.alum.aio.coder;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Transportable;

/**
 * @ClassName: WebEncoder
 * @Description: 按通道的通信协议将消息编码为WebSocket帧
 */
@ChannelHandler.Sharable
public class WebEncoder extends BaseEncoder<Transportable> {
    @Override
    protected void encode(ChannelHandlerContext ctx, Transportable in, List<Object> list) {
        Aio.Agreement agreement = ctx.channel().attr(AioAttr.AGREEMENT).get();
        // A missing agreement, like an unlisted one in the default branch, emits nothing for the
        // message and only logs an error.
        if (null == agreement) {
            logger.error("{} 未初始化通信协议", ctx.channel());
            return;
        }
        switch (agreement) {
            case Text:
            case Json:
                list.add(new TextWebSocketFrame(in.toJson()));
                break;
            case Binary:
            case ProtoBuf:
                list.add(new BinaryWebSocketFrame(in.toProto()));
                break;
            default:
                logger.error("{} 未知编码协议：{}", ctx.channel(), agreement);
        }
    }
}
