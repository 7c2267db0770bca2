/*
 * Turns each inbound buffer into a UTF-8 string and records the channel's protocol in the
 * AGREEMENT attribute. A channel already marked Json keeps that mark; any other is marked Text. If
 * string decoding throws, the channel is marked Binary and the raw buffer is passed on unchanged.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.model.Aio;

public class TextDecoder extends StringDecoder {
    public TextDecoder() {
        super(CharsetUtil.UTF_8);
    }

    /**
     * @param in  从NIO过来的原始消息，未拆分或者多余一个包
     * @param out 拆分过，无需处理，也有可能无法处理
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            super.decode(ctx, in, out);
            Aio.Agreement dataAgreement = ctx.channel().attr(AioAttr.AGREEMENT).get();
            // Only a channel set to Json earlier in the pipeline keeps that value; null or any
            // other agreement becomes Text.
            if (dataAgreement != Aio.Agreement.Json) {
                ctx.channel().attr(AioAttr.AGREEMENT).set(Aio.Agreement.Text);
                return;
            }
        } catch (Exception ex) {
            System.err.println("自定义Binary解码器");
            ctx.channel().attr(AioAttr.AGREEMENT).set(Aio.Agreement.Binary);
            out.add(in);
        }
    }

}
