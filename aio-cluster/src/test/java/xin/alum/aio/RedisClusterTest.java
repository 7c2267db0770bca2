/*
 * Runs every ClusterTest case over the redis cluster bus.
 */
package xin.alum.aio;

import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = {"alum.aio.port=" + AioClient.PORT, "alum.aio.cluster.mode=redis"})
class RedisClusterTest extends ClusterTest {
}
