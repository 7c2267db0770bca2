/*
 * Declares the channel attribute keys that hold per-connection state. Sessions.bindUser fills in
 * the user, platform, device and IP keys.
 */
package xin.alum.aio.constant;

import io.netty.util.AttributeKey;

import xin.alum.aio.model.Aio;

public interface AioAttr {
    AttributeKey<Integer>        PING_COUNT = AttributeKey.valueOf("aio_ping_count"); //Ping消息丢包检测
    AttributeKey<String>            UID = AttributeKey.valueOf("aio_user_id"); //Channel绑定的UID
    AttributeKey<String>            UIP = AttributeKey.valueOf("aio_user_ip"); //Channel绑定时的客户端IP
    /**
     * Holds AioPlatform.name(), such as "IOS", not the enum's lowercase label.
     */
    AttributeKey<String>       PLATFORM = AttributeKey.valueOf("aio_platform"); //Channel绑定的终端类型
    AttributeKey<String>      DEVICE_ID = AttributeKey.valueOf("aio_device_id"); //Channel绑定的设备ID
    AttributeKey<Aio.Agreement> AGREEMENT = AttributeKey.valueOf("aio_channel_agreement");// Channel 域协议

}
