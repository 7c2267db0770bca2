package xin.alum.aio.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import xin.alum.aio.constant.AioClose;
import xin.alum.aio.groups.Session;
import xin.alum.aio.model.Events;
import xin.alum.aio.socks.SocksHandShake;
import xin.alum.aio.websocks.WebSocketHandShake;

/**
 * One receiver combines the WebSocket and SOCKS handshake callbacks with the message and lifecycle
 * callbacks, so a single bean can serve every connection type.
 */
public interface AioReceive extends WebSocketHandShake,SocksHandShake{

    /**  接收消息回调
     * @param ch
     * @param s
     */
    void onRecive(Channel ch,Events s);

	/**  互踢
	 * @param old
	 * @param session
	 */

	Events onKick(Channel old, Session session);

    /** 关闭
     * @param ch
     * @param close
     */
    void onClose(Channel ch,AioClose close);

    /** byte消息
     * @param ch
     * @param byteBuf
     */
    void onByte(Channel ch,ByteBuf byteBuf);

    /**  String消息
     * @param ch
     * @param text
     */
    void onText(Channel ch,String text);

    /**  PING消息
     * @param ch
     */
    void onPing(Channel ch);

    /** socket建立连接
     * @param ch
     */
    void onHandShaked(Channel ch);
}
