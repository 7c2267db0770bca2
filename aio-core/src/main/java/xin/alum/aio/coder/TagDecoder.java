package xin.alum.aio.coder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * @ClassName: TagDecoder
 * @Description: Tlv拆包：[int tag][int length][body]，按length切出完整的一帧
 */
public class TagDecoder extends LengthFieldBasedFrameDecoder {
    public TagDecoder() {
        // Max frame is 1 MiB, with a 4-byte length at offset 4. The length counts only the body,
        // so a frame is body + 8 bytes. The header is kept for LengthDecoder to strip, and a
        // longer frame raises TooLongFrameException.
        super(1024 * 1024, 4, 4);
    }
}
