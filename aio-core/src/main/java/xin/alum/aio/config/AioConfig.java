/*
 * Holds the server settings that Spring Boot binds from properties under the class's prefix, with
 * Lombok generating the setters the binding uses. Each field's initializer is the default when no
 * property is given.
 */
package xin.alum.aio.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import xin.alum.aio.groups.ClusterProperties;
import xin.alum.aio.model.Aio;
import xin.alum.aio.util.GZipUtil;

/*
  服务配置，前缀 alum.aio
 */
@Data
@Component
@ConfigurationProperties(prefix = "alum.aio")
public class AioConfig {
    private boolean enable = true; //是否启用服务
    private int port = 9326; //服务端口，Socket与WebSocket共用
    private boolean ssl = false; //是否启用SSL(自签名证书)
    private Aio.Agreement agreement = Aio.Agreement.ProtoBuf; //通信协议
    private GZipUtil.GZip gzip = GZipUtil.GZip.NONE; //压缩方式
    /**
     * The nested settings objects are created up front, so their own defaults apply even when no
     * sub-property is set.
     */
    private ClusterProperties cluster = new ClusterProperties(); //集群配置
    private AioWrite write = new AioWrite(); //写缓冲区配置
    private IdleTime idle = new IdleTime(); //心跳检测配置
    private AioPool threads = new AioPool(); //线程池配置
}
