/*
 * Looks at the first bytes of a new connection to pick a protocol and installs the matching
 * handlers. It then removes itself, so later bytes go straight to those handlers.
 */
package xin.alum.aio.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.handler.BaseServerHandler;
import xin.alum.aio.model.Aio;
import xin.alum.aio.socks.SocksServerInitializer;
import xin.alum.aio.websocks.WebSocketServerInitializer;

/**
 * 首次与客户端交互：按首批字节选择Socket或WebSocket，初始化管道后移除自身
 */
public class PortUnificationHandshake extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Three bytes are enough to test for an HTTP GET; with fewer, decode runs again when more
        // arrive.
        if (in.readableBytes() < 3) {
            return;
        }
        Channel ch = ctx.channel();
        ChannelPipeline pipeline = ctx.pipeline();
        Aio.Agreement agreement = xin.alum.aio.Aio.properties.getAgreement();
        // The peek uses absolute indexes, so the reader index is unchanged and the handlers added
        // here still get the whole request.
        if ("GET".equals(in.toString(in.readerIndex(), 3, CharsetUtil.US_ASCII))) {
            WebSocketServerInitializer.InitWebSocket(pipeline);
        } else {
            SocksServerInitializer.InitSocket(pipeline, agreement);
            //Text与Json没有Login消息，以首批字节握手；ProtoBuf与Tlv在Login消息握手
            if (agreement == Aio.Agreement.Text || agreement == Aio.Agreement.Json) {
                // The duplicate shares the bytes but has its own indexes, so the handshake check
                // cannot consume data the socket handlers still need.
                if (xin.alum.aio.Aio.request.onHandShake(ch, in.duplicate())) {
                    xin.alum.aio.Aio.request.onHandShaked(ch);
                } else {
                    // On refusal the buffered bytes are dropped and the connection closed;
                    // returning early skips removing this decoder.
                    in.skipBytes(in.readableBytes());
                    ((BaseServerHandler<?>) pipeline.get(AioConstant.PIPELINE_SOCKET)).onClose(ch, AioClose.HANDSHAKE);
                    return;
                }
            }
        }
        pipeline.remove(this);
    }
}
