/*
 * Handles event replies from a Redis channel. A registered Aio.message handler takes the raw body
 * unchanged; otherwise the body is parsed as a recipient-wrapped Events and sent either to every
 * session or to one group.
 */
package xin.alum.aio.redis;

import com.fasterxml.jackson.core.type.TypeReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

import xin.alum.aio.Aio;
import xin.alum.aio.groups.SessionGroups;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Events;
import xin.alum.aio.model.Pusher;
import xin.alum.aio.util.JSONUtils;

class ReplyMessageListener implements MessageListener {
    @Autowired
    SessionGroups groups;
    @Autowired
    Sessions sessions;
    @Override
    public void onMessage(@NonNull Message redisMessage, @Nullable byte[] pattern) {
        if(Aio.message!=null) {
            // The handler then owns delivery, and nothing is sent to sessions here.
            Aio.message.onMessage(redisMessage.getBody());
        }else {
            Pusher<Events> pusher = JSONUtils.fromJson(redisMessage.getBody(), new TypeReference<Pusher<Events>>() {
            });
            // A null, empty or ALL_SESSIONS recipient broadcasts to all sessions; any other string
            // is passed to groups.get to pick one group.
            if (pusher.getRecipient() == null || pusher.getRecipient().isEmpty() || pusher.getRecipient().equals(Sessions.ALL_SESSIONS)) {
                sessions.sends(pusher.getData());
            } else {
                groups.get(pusher.getRecipient()).sends(pusher.getData());
            }
        }
    }
}
