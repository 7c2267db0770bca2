package xin.alum.aio.groups;

import xin.alum.aio.model.Transportable;

/**
 * 集群消息总线
 * 用于下发集群中的其他频道消息
 * <p>
 */
public interface ClusterFactory {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * capacity.
     */
    int QUEUE_CAPACITY = 1024; // 阻塞队列容量
    /**
     * 消息下发到集群
     *
     * @param name 会话组key
     * @param msg  消息
     */
    void push(String name,Transportable msg);

    /**
     * 在集群中强制用户旧连接下线
     * @param session user session
     */
    void kick(Session session);


}
