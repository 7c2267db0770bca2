/*
 * Wires the RabbitMQ cluster transport, active only when the cluster mode property equals
 * rabbitmq. Each node declares three anonymous queues, named from the event, push and bind
 * prefixes plus a generated suffix, all bound to one fanout exchange, so every node receives a
 * copy of every published message in each of its three queues. One listener container consumes the
 * three queues and hands messages to the shared listener, which drops the copies not meant for the
 * queue they arrived in. The template registers callbacks that log failed confirms and returned
 * messages, and the pusher bean publishes through it.
 */
package xin.alum.aio.rabbitmq;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.Base64UrlNamingStrategy;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.constant.Constants;

@Configuration
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = AioConstant.CLUSTER_PROPERTIES_PREFIX,name = AioConstant.CLUSTER_PROPERTIES_MODE, havingValue = "rabbitmq")
class RabbitMQConfig {
	protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
	/**
	 * Upper bound for the listener container's consumer count, which starts at 10.
	 */
	final int Max_Concurrent_Consumers = 50;

	/**
	 * 如果没有消费者可以选择使用 FanoutExchange
	 * <p>
	 * WorkQueues：一个生产者对应多个消费者，一般用于做异步消息处理
	 * <p>
	 * Fanout Exchange 消息广播的模式，不管路由键或者是路由模式，会把消息发给绑定给它的全部队列，如果配置了routing_key会被忽略
	 */
	@Bean
	public FanoutExchange fanoutExchange() {
		// Durable and auto-delete: the exchange survives a broker restart but is removed once its
		// last queue is unbound.
		return new FanoutExchange("xin.alum.aio.cluster.fanout",true,true);
	}

	@Bean
	public Queue reply() {
		// AnonymousQueue is non-durable, exclusive and auto-delete, so each node gets its own
		// queue that disappears with its connection; the name is the prefix plus a Base64-URL
		// encoded random UUID.
		return new AnonymousQueue(new Base64UrlNamingStrategy(Constants.EVENT_MESSAGE_INNER_QUEUE + "."));
	}
	@Bean
	public Queue message() {
		return new AnonymousQueue(new Base64UrlNamingStrategy(Constants.PUSH_MESSAGE_INNER_QUEUE + "."));
	}
	@Bean
	public Queue kick() {
		return new AnonymousQueue(new Base64UrlNamingStrategy(Constants.BIND_MESSAGE_INNER_QUEUE + "."));
	}
	@Bean
	public Binding bindReply(){
		// Inside a @Configuration class these calls return the singleton beans through Spring's
		// proxy, so the binding names the same queue the container listens on.
		return BindingBuilder.bind(reply()).to(fanoutExchange());
	}
	@Bean
	public Binding bindMessage(){
		return BindingBuilder.bind(message()).to(fanoutExchange());
	}
	@Bean
	public Binding bindKick(){
		return BindingBuilder.bind(kick()).to(fanoutExchange());
	}

	@Bean
	public RabbitMessageListener rabbitMessageListener(){
		return new RabbitMessageListener();
	}

	@Bean
	public RabbitTemplate rabbitTemplate() {
		// The confirm callback only fires when publisher confirms are enabled on the injected
		// connection factory, and the returns callback only for mandatory publishes.
		RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
		// 交换机确认回调方法,发送消息后，交换机成功接收消息或者失败都会回调这个方法
		rabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
			if(!ack)
				logger.error("交换机数据丢失：{}",correlationData);
		});
		//消息失败返回队列确认消息
		rabbitTemplate.setReturnsCallback(returned -> {
			logger.error("队列监听数据丢失：{}",returned.getMessage());
		});
		return rabbitTemplate;
	}

	@Bean
	public SimpleMessageListenerContainer messageListenerContainer() {
		// Rejected messages are not requeued and AUTO mode acks after the listener returns
		// normally, so a listener exception drops the message instead of redelivering it in a
		// loop.
		SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
		// 设置接收消息的队列
		container.setQueues(reply(),kick(),message());
		//设置初始消费者的数量
		container.setConcurrentConsumers(10);
		//设置最大消费者数量
		container.setMaxConcurrentConsumers(Max_Concurrent_Consumers);
		//消费者失败时拒绝加入队列
		container.setDefaultRequeueRejected(false);
		//消息接收确认，这里设置自动确认，关闭后岳用ChannelAwareMessageListener消费时需要手动确认
		container.setAcknowledgeMode(AcknowledgeMode.AUTO);
		//设置暴露消费者渠道
		container.setExposeListenerChannel(true);
		//每个消费者的Tag标识（用于区分消费者）
		container.setConsumerTagStrategy(queue -> queue.concat("_")
				.concat(UUID.randomUUID().toString()));
		// One listener serves all three queues and sorts messages by queue name itself.
		container.setMessageListener(rabbitMessageListener());
		return container;
	}

	@Bean
	public RabbitMQPusher rabbitMQPusher() {
		return new RabbitMQPusher();
	}

	/**
	 * Filled by the Lombok-generated constructor, which runs before any bean method above reads
	 * it.
	 */
	private final ConnectionFactory connectionFactory;
}
