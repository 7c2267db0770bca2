/*
 * Builds a complete socket pipeline: the agreement decoders first, then the encoder, then the
 * handler under the PIPELINE_SOCKET name.
 */
package xin.alum.aio.socks;

import io.netty.channel.ChannelPipeline;

import xin.alum.aio.coder.SocksEncoder;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.model.Aio;
import xin.alum.aio.server.ServerInitializer;

/**
 * 服务器初始化
 */
public final class SocksServerInitializer {

    /**
     * 禁用
     */
    private SocksServerInitializer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 初始化 Socket
     *
     * @param pipeline  Pipeline
     * @param agreement 序列化方案
     */
    @SuppressWarnings("unused")
    public static void InitSocket(ChannelPipeline pipeline, Aio.Agreement agreement) {
        ServerInitializer.InitAgreement(pipeline, agreement);
        // The encoder sits before the handler, so writes made from the handler's context pass
        // through it on their way out.
        pipeline.addLast(new SocksEncoder());
        pipeline.addLast(AioConstant.PIPELINE_SOCKET, new SocksServerHandler());
    }
}
