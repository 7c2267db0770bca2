/*
 * Encodes Transportable messages for raw socket channels according to the AGREEMENT attribute on
 * the channel. Json and Text become the message's toString plus a newline in UTF-8. Binary and
 * ProtoBuf send the body bytes as they are. Tlv sends the body prefixed by its tag and length.
 * Queuing by priority comes from BaseEncoder.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.List;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.model.Aio;
import xin.alum.aio.model.Transportable;

/**
 * @ClassName: SocksEncoder
 * @Description: 按通道的通信协议将消息编码为Socket字节流
 */
@ChannelHandler.Sharable
public class SocksEncoder extends BaseEncoder<Transportable> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Transportable in, List<Object> list) {
        Aio.Agreement agreement = ctx.channel().attr(AioAttr.AGREEMENT).get();
        // Without an agreement the message produces no output and is only logged.
        if (null == agreement) {
            logger.error("{}未初始化通信协议", ctx.channel());
            return;
        }
        ByteBuf binOut;
        ByteBufAllocator binAlloc = ctx.channel().config().getAllocator();
        byte[] binary;
        boolean isTlv = false;
        switch (agreement) {
            case Json:
            case Text:
                binary = (in.toString() + "\n").getBytes(StandardCharsets.UTF_8);
                binOut = binAlloc.buffer(binary.length);
                binOut.writeBytes(binary);
                break;
            // Tlv falls through into the body case with isTlv set. A 5-byte body with tag 7
            // becomes writeInt(7), writeInt(5), then the 5 body bytes.
            case Tlv:
                isTlv = true;
            case Binary:
            case ProtoBuf:
                binary = in.getBody();
                if (isTlv) {
                    binOut = binAlloc.buffer(binary.length + AioConstant.DATA_HEADER_LENGTH);
                    binOut.writeInt(in.getTag());
                    binOut.writeInt(binary.length);
                } else {
                    binOut = binAlloc.buffer(binary.length);
                }
                binOut.writeBytes(binary);
                break;
            default:
                // Any agreement not listed above aborts encoding with an exception rather than
                // dropping the message.
                throw new InvalidParameterException("未知编码协议");
        }
        list.add(binOut);
    }
}
