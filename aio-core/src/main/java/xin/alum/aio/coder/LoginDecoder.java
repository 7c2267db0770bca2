/*
 * Parses a single Aio.Login protobuf message. decode removes the decoder before parsing, so later
 * frames reach the handlers behind it, and a parse failure is rethrown unchecked through
 * SneakyThrows.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.protobuf.ProtobufDecoder;

import java.util.List;

import lombok.SneakyThrows;
import xin.alum.aio.model.Aio;

/**
 * @ClassName: LoginDecoder
 * @Description: 解码一次登录消息后即从管道中移除
 */
public class LoginDecoder extends ProtobufDecoder {
    public LoginDecoder() {
        super(Aio.Login.getDefaultInstance());
    }

    @SneakyThrows
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        ctx.pipeline().remove(this);
        super.decode(ctx, in, list);
    }
}
