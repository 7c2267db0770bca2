/*
 * Base for outbound encoders that order Transportable messages by priority before encoding. write
 * puts each such message into a per-instance priority queue and calls send. send drains the queue
 * through MessageToMessageEncoder's write, which calls the subclass encode for each message.
 */
package xin.alum.aio.coder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import lombok.SneakyThrows;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.StopWatch;

import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.model.Transportable;

abstract class BaseEncoder<T extends Transportable> extends MessageToMessageEncoder<T> {
    protected InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    /**
     * Higher getPriority values come out first, because o2 is compared to o1.
     */
    private final Comparator<T> comparator = (o1, o2) -> o2.getPriority().compareTo(o1.getPriority());
    /**
     * 256 is only the initial capacity; the queue grows without bound.
     */
    private final PriorityBlockingQueue<T> queue = new PriorityBlockingQueue<>(256, comparator);

    protected BaseEncoder() {

    }

    /**
     * Other message types bypass the queue and go straight to the normal encoder path.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof Transportable) {
            queue.put((T) msg);
            send(ctx, promise);
        } else {
            super.write(ctx, msg, promise);
        }
    }

    @SneakyThrows
    @Async
    public void send(ChannelHandlerContext ctx, ChannelPromise promise) {
        int c_success = 0;
        StopWatch watch = new StopWatch();
        watch.start();
        // 通道可写时写出一条即结束,不可写时继续写出队列中的消息
        while (queue.iterator().hasNext()) {
            T m = queue.poll();
            super.write(ctx, m, promise);
            c_success++;
            if (ctx.channel().isWritable()) {
                break;
            }
        }
        watch.stop();
        // Logs only when more than 30 messages are still waiting after the loop ends.
        if (queue.size() > 30) {
            logger.warn("{}向用户【{}】写入【{}/{}】,用时【{}】", ctx.channel(), ctx.channel().attr(AioAttr.UID), c_success, queue.size(), watch.getTotalTimeMillis());
        }
    }

}
