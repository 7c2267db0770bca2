/*
 * Wires the Redis side of the cluster bus and is active only when the cluster mode property equals
 * "redis". The template's values are backed by a JSON serializer built on the shared JSONUtils
 * mapper. One listener container subscribes three listeners to the push, event and bind
 * inner-queue channels, and a RedisPusher bean is provided alongside them.
 */
package xin.alum.aio.redis;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;

import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.constant.Constants;
import xin.alum.aio.groups.Session;
import xin.alum.aio.util.JSONUtils;

@Configuration
@ConditionalOnProperty(prefix = AioConstant.CLUSTER_PROPERTIES_PREFIX, name = AioConstant.CLUSTER_PROPERTIES_MODE, havingValue = "redis")
class RedisConfig {

    /**
     * 与 JSONUtils 同一 ObjectMapper 的序列化器，KickMessageListener 以它读取 Session
     */
    @Bean
    public Jackson2JsonRedisSerializer<Session> jackson2JsonRedisSerializer() {
        Jackson2JsonRedisSerializer<Session> serializer = new Jackson2JsonRedisSerializer<>(Session.class);
        serializer.setObjectMapper(JSONUtils.getMapper());
        return serializer;
    }

    @Bean
    public RedisTemplate<String, Object> aioRedisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // Only the value serializer is replaced, so keys keep the template's default serializer.
        template.setValueSerializer(jackson2JsonRedisSerializer());
        return template;
    }

    @Bean
    public PushMessageListener pushMessageListener() {
        return new PushMessageListener();
    }

    @Bean
    public ReplyMessageListener replyMessageListener() {
        return new ReplyMessageListener();
    }

    @Bean
    public KickMessageListener kickMessageListener() {
        return new KickMessageListener();
    }

    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // Inside a @Configuration class these calls return the singleton listener beans rather
        // than new instances, so the container dispatches to the objects the context manages. The
        // push queue goes to PushMessageListener, the event queue to ReplyMessageListener, and the
        // bind queue to KickMessageListener.
        container.addMessageListener(pushMessageListener(), new ChannelTopic(Constants.PUSH_MESSAGE_INNER_QUEUE));
        container.addMessageListener(replyMessageListener(), new ChannelTopic(Constants.EVENT_MESSAGE_INNER_QUEUE));
        container.addMessageListener(kickMessageListener(), new ChannelTopic(Constants.BIND_MESSAGE_INNER_QUEUE));
        return container;
    }

    @Bean
    public RedisPusher redisPusher() {
        return new RedisPusher();
    }
}
