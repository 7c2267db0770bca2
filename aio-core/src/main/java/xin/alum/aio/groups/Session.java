/*
 * Describes one user connection; the no-argument constructor lets Jackson rebuild it from JSON,
 * and the five-argument constructor fills it from a live channel.
 */
package xin.alum.aio.groups;

import io.netty.channel.ChannelId;

import lombok.Data;
import lombok.NoArgsConstructor;

import xin.alum.aio.constant.AioPlatform;

/*
  用户会话，集群中以JSON传递
 */
@Data
@NoArgsConstructor
public class Session {
    private String uid; //用户ID
    private String cid; //连接ID(ChannelId短文本)
    private AioPlatform platform; //终端类型
    private String clientIp; //客户端IP
    private String deviceId; //设备ID

    public Session(String uid, ChannelId channelId, AioPlatform platform, String clientIp, String deviceId) {
        this.uid = uid;
        // Keeps only the short text of the channel id, so the field stays a plain string in the
        // JSON.
        this.cid = channelId.asShortText();
        this.platform = platform;
        this.clientIp = clientIp;
        this.deviceId = deviceId;
    }
}
