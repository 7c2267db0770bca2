/*
 * Publishes cluster traffic straight to the RabbitMQ fanout exchange without buffering. Each send
 * serialises its payload to JSON bytes and uses one of the three channel names as the routing key;
 * the fanout exchange ignores that key for routing, but listeners read it back to choose a
 * handler. Message and reply data are wrapped with their recipient first, while a kick sends the
 * session itself.
 */
package xin.alum.aio.rabbitmq;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.constant.Constants;
import xin.alum.aio.groups.ClusterFactory;
import xin.alum.aio.groups.Session;
import xin.alum.aio.model.Pusher;
import xin.alum.aio.model.Transportable;
import xin.alum.aio.util.JSONUtils;

class RabbitMQPusher implements ClusterFactory {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private FanoutExchange fanoutExchange;
    /**
     * 消息发送核心方法
     *
     * @param exchange   路由键
     * @param data       发送消息
     * @return 消息发送结果 true:发送成功、false:发送失败
     */
    private <T> boolean push(String exchange, T data) {
        MessageProperties messageProperties = new MessageProperties();
        //这里可以配置消息属性。如果配置需要重写 Message 和 MessageConverter
        messageProperties.getHeaders().put("desc", "信息描述..");
        // The type header records the runtime class of the payload, usually Pusher.
        messageProperties.getHeaders().put("type", "消息类型：" + data.getClass().getName());
        Message message = new Message(JSONUtils.toJSONByte(data),messageProperties);
        // The second argument is the routing key, not an exchange: the fanout exchange copies the
        // message into every bound queue anyway, and RabbitMessageListener compares this key with
        // the consuming queue's name. The method returns true without waiting for any confirm.
        rabbitTemplate.convertAndSend(fanoutExchange.getName(), exchange, message);
        return true;
    }

    @Override
    public void kick(Session session) {
        this.push(Constants.BIND_MESSAGE_INNER_QUEUE,session);
    }

    @Override
    public void push(String recipient, Transportable data) {
        // Only message and reply tags are published; any other tag is logged and dropped.
        switch (data.getTag()) {
            case AioConstant.DATA_TYPE_MESSAGE:
                this.push(Constants.PUSH_MESSAGE_INNER_QUEUE, new Pusher<>(recipient, data));
                break;
            case AioConstant.DATA_TYPE_REPLY:
                this.push(Constants.EVENT_MESSAGE_INNER_QUEUE, new Pusher<>(recipient, data));
                break;
            default:
                logger.error("无效Type类型：{}",data);
        }
    }

}
