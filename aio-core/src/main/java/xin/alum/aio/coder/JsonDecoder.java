/*
 * Splits the inbound stream into whole JSON objects or arrays with Netty's JsonObjectDecoder and
 * replaces each frame with its UTF-8 string. Any framing error removes this decoder and passes the
 * unread bytes on as raw data.
 */
package xin.alum.aio.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: JsonDecoder
 * @Description: 将Json对象解码为字符串,解码失败时移除自身并交给后续处理器
 */
public class JsonDecoder extends JsonObjectDecoder {
    public JsonDecoder() {
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            super.decode(ctx, in, list);
            if (!list.isEmpty()) {
                List<String> out = new ArrayList<>();
                list.forEach(p -> {
                    // Each frame buffer is released once copied into a String, since the strings
                    // replace the buffers in the output list.
                    out.add(((ByteBuf) p).toString(CharsetUtil.UTF_8));
                    ((ByteBuf) p).release();
                });
                list.clear();
                list.addAll(out);
            }
        } catch (Exception e) {
            // After removal, later reads on this channel skip JSON framing. readRetainedSlice
            // keeps the forwarded bytes alive after the decoder releases its own buffer.
            ctx.pipeline().remove(this);
            ctx.fireChannelRead(in.readRetainedSlice(in.readableBytes()));
        }
    }
}
