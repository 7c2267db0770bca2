/*
 * Binds the cluster mode from properties under the cluster prefix, defaulting to None when none is
 * set.
 */
package xin.alum.aio.groups;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import xin.alum.aio.constant.AioConstant;

/*
  集群配置，前缀 alum.aio.cluster
 */
@Data
@Component
@ConfigurationProperties(prefix = AioConstant.CLUSTER_PROPERTIES_PREFIX)
public class ClusterProperties {
    private ClusterMode mode = ClusterMode.None; //集群模式

    /**
     * Configured values are bound to these constants by name.
     */
    public enum ClusterMode {
        None, Redis, RabbitMQ
    }
}
