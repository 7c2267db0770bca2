package xin.alum.aio.config;

import lombok.Data;

/*
  统一Channel写缓冲区配置
 */
@Data
public class AioWrite {
    /**
     * Keep low no greater than high, or the two thresholds contradict each other.
     */
    private int low = 32; //低水位，当缓冲区字节小于此值时，isWritable()返回true
    private int high = 64; //高水位，当缓冲区字节大于此值时，isWritable()返回false
    private int count = 16; //渠道消息缓冲区最大承接消息的数量
    private int timeOut = 0; //渠道消息缓冲区最大保存超时时间
    private int rcvbuf = 16; //TCP参数, socket的接收缓冲区大小
    private int sndbuf = 64; //TCP参数, socket的发送缓冲区大小

}
