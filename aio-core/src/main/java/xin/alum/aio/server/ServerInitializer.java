/*
 * Adds the inbound decoders for one wire agreement to a Netty pipeline and records that agreement
 * on the channel, where later handlers can read it. A null agreement falls back to the one held by
 * the Spring-managed AioConfig, reached through ApplicationContextUtil, so that path needs the
 * application context to be set first.
 */
package xin.alum.aio.server;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;

import java.util.Objects;

import xin.alum.aio.coder.JsonDecoder;
import xin.alum.aio.coder.LengthDecoder;
import xin.alum.aio.coder.ProtoDecoder;
import xin.alum.aio.coder.TagDecoder;
import xin.alum.aio.coder.TextDecoder;
import xin.alum.aio.config.AioConfig;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.model.Aio;
import xin.alum.aio.util.ApplicationContextUtil;

/**
 * Initialize server
 */
public final class ServerInitializer {

    /**
     * Prevent this class from being instantiated
     */
    private ServerInitializer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Initialize server Pipeline
     *
     * @param pipeline  Pipeline
     * @param agreement agreement, taken from AioConfig when null
     */
    public static void InitAgreement(ChannelPipeline pipeline, Aio.Agreement agreement) {
        if (agreement == null) {
            // Before the context is set, getBean returns null, and requireNonNull turns that into
            // a NullPointerException instead of a silent null agreement.
            agreement = Objects.requireNonNull(ApplicationContextUtil.getBean(AioConfig.class)).getAgreement();
        }
        switch (agreement) {
            case Json:
                pipeline.addLast(new JsonDecoder());
                break;
            case Text:
                // Text input is split on line endings before TextDecoder sees it, and the frame
                // decoder rejects any line longer than TEXT_FRAME_MAX_LENGTH.
                pipeline.addLast(new DelimiterBasedFrameDecoder(AioConstant.TEXT_FRAME_MAX_LENGTH, Delimiters.lineDelimiter()));
                pipeline.addLast(new TextDecoder());
                break;
            case Tlv:
                pipeline.addLast(new TagDecoder());
                pipeline.addLast(new LengthDecoder());
                // Tlv continues with the protobuf decoder
            case ProtoBuf:
            case Binary:
                pipeline.addLast(new ProtoDecoder());
                break;
            default:
                System.err.println("未知协议类型");
                break;
        }
        // The attribute is set after the switch, including the unknown-type case where no decoder
        // was added.
        pipeline.channel().attr(AioAttr.AGREEMENT).set(agreement);
    }
}
