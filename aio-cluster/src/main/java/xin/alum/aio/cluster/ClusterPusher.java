/*
 * Base for cluster pushers that buffer outgoing data in a shared priority queue before a subclass
 * sends it. The public push wraps the recipient and data in a Pusher, puts it on the queue, then
 * calls the subclass's pushQueue to drain it, while kick hands the session to a push overload
 * under the bind channel name.
 */
package xin.alum.aio.cluster;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import xin.alum.aio.constant.Constants;
import xin.alum.aio.groups.ClusterFactory;
import xin.alum.aio.groups.Session;
import xin.alum.aio.model.Pusher;
import xin.alum.aio.model.Transportable;

public abstract class ClusterPusher implements ClusterFactory {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    /**
     * Compares o2 to o1, so the queue head is the entry whose priority compares greatest: with
     * priorities 1 and 5 queued, the 5 is polled first.
     */
    private final Comparator<Pusher<Transportable>> comparator= (o1, o2) -> o2.getData().getPriority().compareTo(
            o1.getData().getPriority());
    /**
     * QUEUE_CAPACITY is only the initial capacity; PriorityBlockingQueue grows without bound, so
     * put never blocks.
     */
    protected PriorityBlockingQueue<Pusher<Transportable>> queue = new PriorityBlockingQueue<>(QUEUE_CAPACITY,comparator);

    @Override
    public void kick(Session session) {
        push(Constants.BIND_MESSAGE_INNER_QUEUE,session);
    }

    public void push(String recipient, Transportable data){
        Pusher<Transportable> p = new Pusher<>(recipient,data);
        queue.put(p);
        // Each enqueue triggers a drain by the subclass.
        pushQueue();
    }
    /**
     * Subclass hook that sends one item to the named channel and reports the send result.
     */
    protected abstract <T> boolean push(String recipient,T data);
    protected abstract void pushQueue();

}
