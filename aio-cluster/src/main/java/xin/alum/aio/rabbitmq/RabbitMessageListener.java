/*
 * Consumes the copies that the fanout exchange delivers to this node's queues and dispatches them
 * by routing key. Bind messages kick a session, push messages go to one recipient group, and event
 * messages go either to a registered Aio.message handler or to local sessions.
 */
package xin.alum.aio.rabbitmq;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aio.Aio;
import xin.alum.aio.constant.Constants;
import xin.alum.aio.groups.Session;
import xin.alum.aio.groups.SessionGroups;
import xin.alum.aio.groups.Sessions;
import xin.alum.aio.model.Events;
import xin.alum.aio.model.Notice;
import xin.alum.aio.model.Pusher;
import xin.alum.aio.util.JSONUtils;

class RabbitMessageListener implements ChannelAwareMessageListener {
    @Autowired
    Sessions sessions;
    @Autowired
    SessionGroups groups;

    @Override
    public void onMessage(Message message, Channel channel) {
        // 扇出交换机把每条消息投递到本机的三个队列，只处理与路由键同名的队列中的那一份
        if (!message.getMessageProperties().getConsumerQueue().startsWith(message.getMessageProperties().getReceivedRoutingKey())) return;
        switch (message.getMessageProperties().getReceivedRoutingKey()){
            case Constants.BIND_MESSAGE_INNER_QUEUE:
                // The body is the session itself, as RabbitMQPusher.kick publishes it without a
                // Pusher wrapper.
                sessions.kick(JSONUtils.fromJson(message.getBody(),Session.class));
                break;
            case Constants.PUSH_MESSAGE_INNER_QUEUE:
                Pusher<Notice> pusher =JSONUtils.fromJson(message.getBody(), new TypeReference<Pusher<Notice>>() {});
                // Delivers the notice to the sessions of the recipient's group.
                groups.get(pusher.getRecipient()).sends(pusher.getData());
                break;
            case Constants.EVENT_MESSAGE_INNER_QUEUE:
                if(Aio.message!=null) {
                    // A registered handler takes the raw JSON bytes unparsed, and nothing is sent
                    // to sessions here.
                    Aio.message.onMessage(message.getBody());
                }else {
                    Pusher<Events> reply = JSONUtils.fromJson(message.getBody(), new TypeReference<Pusher<Events>>() {
                    });
                    // A null, empty or ALL_SESSIONS recipient broadcasts to every session; any
                    // other value selects one group.
                    if (reply.getRecipient() == null || reply.getRecipient().isEmpty() || reply.getRecipient().equals(Sessions.ALL_SESSIONS)) {
                        sessions.sends(reply.getData());
                    } else {
                        groups.get(reply.getRecipient()).sends(reply.getData());
                    }
                }
                break;
            // Unknown routing keys are ignored.
            default:
        }
    }
}
