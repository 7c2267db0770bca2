/*
 * Receives kick messages from a Redis channel, deserialises the body with the injected Jackson
 * serializer into a Session and asks the session registry to kick it.
 */
package xin.alum.aio.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

import xin.alum.aio.groups.Session;
import xin.alum.aio.groups.Sessions;

class KickMessageListener implements MessageListener {
    @Autowired
    Sessions sessions;
    @Autowired
    Jackson2JsonRedisSerializer json;

    @Override
    public void onMessage(@NonNull Message redisMessage, @Nullable byte[] bytes) {
        // The bytes argument is unused; the cast throws ClassCastException if the serializer
        // yields another type.
        Session s = (Session) json.deserialize(redisMessage.getBody());
        sessions.kick(s);
    }
}
