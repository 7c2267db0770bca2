/*
 * Handshake callback contract taking a channel and its key as bytes or text.
 */
package xin.alum.aio.socks;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public interface SocksHandShake {
    boolean onHandShake(Channel channel, ByteBuf key);

    boolean onHandShake(Channel channel, String key);
}
