/*
 * Enumerates why a connection is closed, each reason with a label and a code; Sessions.offline
 * passes KILL to onClose.
 */
package xin.alum.aio.constant;

public enum AioClose {
    HANDSHAKE("HANDSHAKE",0), //握手通讯超时断开
     HEARTBEAT("HEARTBEAT",1), //心跳通讯超时断开
     EXCEPTION("EXCEPTION",2), //连接异常断开
     KILL("ON_KILL",3), //被踢下线，异地登录
     CLOSE("SERVER_CLOSE",4), //服务器关闭
     CLIENT_CLOSE("CLIENT_CLOSE",5); //客户端关闭断开

    private String name;
    private int value;
    AioClose(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
