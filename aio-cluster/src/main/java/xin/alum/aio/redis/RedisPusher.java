/*
 * Redis publish/subscribe implementation of the buffered cluster pusher. Items enqueued by
 * ClusterPusher.push are drained inside an executePipelined callback, each published as a whole
 * Pusher to the push channel when tagged as a message and to the event channel otherwise.
 */
package xin.alum.aio.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Async;

import xin.alum.aio.cluster.ClusterPusher;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.constant.Constants;
import xin.alum.aio.model.Pusher;
import xin.alum.aio.model.Transportable;

class RedisPusher extends ClusterPusher {
    @Autowired
    @Qualifier("aioRedisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    @Override
    protected <T> boolean push(String channel, T d) {
        // The template's value serializer turns d into bytes before publishing on the channel;
        // true is returned without checking how many subscribers received it.
        redisTemplate.convertAndSend(channel,d);
        return true;
    }

    @Async
    @Override
    protected void pushQueue() {
        redisTemplate.executePipelined((RedisCallback<Object>) c->{
            // More than 10 waiting items is logged as a backlog against QUEUE_CAPACITY.
            if(queue.size()>10){
                logger.warn("集群消息出现积压:{}/{}",queue.size(),QUEUE_CAPACITY);
            }
            while (queue.iterator().hasNext()){
                // Another drain may empty the queue after the hasNext check, so a null poll ends
                // the loop.
                Pusher<Transportable> m = queue.poll();
                if(m==null)
                    break;
                // Every tag other than DATA_TYPE_MESSAGE, replies included, goes to the event
                // channel.
                if(m.getData().getTag()==AioConstant.DATA_TYPE_MESSAGE)
                    this.push(Constants.PUSH_MESSAGE_INNER_QUEUE,m);
                else this.push(Constants.EVENT_MESSAGE_INNER_QUEUE,m);
            }
            // A pipelined RedisCallback must return null; the collected pipeline results are
            // discarded.
            return null;
        });
    }
}
