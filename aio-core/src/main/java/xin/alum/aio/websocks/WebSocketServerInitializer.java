/*
 * Adds the handlers a WebSocket connection needs, in order: the HTTP codec, the aggregator, the
 * frame encoder, and the handler under the socket name.
 */
package xin.alum.aio.websocks;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import xin.alum.aio.coder.WebEncoder;
import xin.alum.aio.constant.AioConstant;

/**
 * WebSocket 初始化
 */
public final class WebSocketServerInitializer {

    /**
     * 禁用
     */
    private WebSocketServerInitializer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 初始化 WebSocket：HTTP升级请求的编解码与聚合，帧编码，处理器
     *
     * @param pipeline Pipeline
     */
    public static void InitWebSocket(ChannelPipeline pipeline) {
        pipeline.addLast(new HttpServerCodec());
        // Joins the upgrade request into one FullHttpRequest of at most 65536 bytes, the type the
        // handler expects.
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new WebEncoder());
        // Registered under the socket name so other code can find it with pipeline.get.
        pipeline.addLast(AioConstant.PIPELINE_SOCKET, new WebSocketServerHandler());
    }
}
