/*
 * Decodes each frame as an Aio.Packet protobuf, first passing it through GZipUtil with the gzip
 * setting read from Aio.properties at that moment. On any failure it removes itself and forwards
 * the buffer to later handlers.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.protobuf.ProtobufDecoder;

import java.util.List;

import xin.alum.aio.model.Aio;
import xin.alum.aio.util.GZipUtil;

/**
 * @ClassName: ProtoDecoder
 * @Description: 正常进入packet流程
 */
public class ProtoDecoder extends ProtobufDecoder {
    public ProtoDecoder() {
        super(Aio.Packet.getDefaultInstance());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            in = GZipUtil.ungzip(xin.alum.aio.Aio.properties.getGzip(), in);
            super.decode(ctx, in, list);
        } catch (Exception ex) {
            ctx.pipeline().remove(this);
            ctx.fireChannelRead(in);
        }
    }
}
