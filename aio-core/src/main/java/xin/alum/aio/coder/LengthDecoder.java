/*
 * Strips the Tlv header from each inbound frame and passes the body on as a retained slice.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import xin.alum.aio.constant.AioConstant;

/**
 * @ClassName: LengthDecoder
 * @Description: 去掉Tlv帧的tag与length头部，body交给ProtoDecoder
 */
public class LengthDecoder extends MessageToMessageDecoder<ByteBuf> {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        // The slice is retained because MessageToMessageDecoder releases the input after decode. A
        // frame shorter than the header gives a negative length and throws.
        list.add(in.retainedSlice(in.readerIndex() + AioConstant.DATA_HEADER_LENGTH, in.readableBytes() - AioConstant.DATA_HEADER_LENGTH));
    }
}
