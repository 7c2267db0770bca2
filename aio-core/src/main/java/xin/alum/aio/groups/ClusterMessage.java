package xin.alum.aio.groups;

/**
 * 集群消息监听器接口
 * 用于接收来自集群总线的消息
 * <p>
 */
public interface ClusterMessage {
    /**
     * 当收到消息时调用
     *
     * @param data 推送的数据 byte[]
     */
    void onMessage(byte[] data);
}
