/*
 * Handles push messages from a Redis channel: parses the body as a recipient-wrapped Notice and
 * sends the notice to that recipient's session group.
 */
package xin.alum.aio.redis;

import com.fasterxml.jackson.core.type.TypeReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

import xin.alum.aio.groups.SessionGroups;
import xin.alum.aio.model.Notice;
import xin.alum.aio.model.Pusher;
import xin.alum.aio.util.JSONUtils;

class PushMessageListener implements MessageListener {
    @Autowired
    private SessionGroups groups;
    @Override
    public void onMessage(@NonNull Message redisMessage, @Nullable byte[] pattern) {
        // The body is the JSON of a whole Pusher, so recipient and data are recovered together;
        // the pattern argument is unused.
        Pusher<Notice> pusher =JSONUtils.fromJson(redisMessage.getBody(), new TypeReference<Pusher<Notice>>() {});
        groups.get(pusher.getRecipient()).sends(pusher.getData());
    }
}
