/*
 * Holds protocol constants shared by the server: message type codes, frame limits, the pipeline
 * handler name and broadcast throttling values.
 */
package xin.alum.aio.constant;

public interface AioConstant {
    String PROJECT_NAME = "aio";
    String  CLUSTER_PROPERTIES_PREFIX = "alum.aio.cluster";
    String CLUSTER_PROPERTIES_MODE = "mode";
    /**
     * Sessions.offline fetches the handler by this name and casts it to BaseServerHandler.
     */
    String       PIPELINE_SOCKET = "socket";  //Socket通讯管道名称
    int         DATA_HEADER_LENGTH = 8;//消息包数据头部长度
    int             DATA_TYPE_PONG = 0;//消息包数据类型0为PONG数据
    int             DATA_TYPE_PING = 1;//消息包数据类型1为PING数据
    int          DATA_TYPE_MESSAGE = 2;//消息包数据类型2为MESSAGE数据
    int             DATA_TYPE_SENT = 3;//消息包数据类型3为SENT数据
    int            DATA_TYPE_REPLY = 4;//消息包数据类型4为REPLY数据
    String TEXT_FRAME_Delimiters = "\n";
    int     TEXT_FRAME_MAX_LENGTH = 8192; //最大解码长度
    //广播限流：每下发N条消息停顿一段时间
    int         CHANNEL_MSG_COUNT = 30; //广播下发消息N条
    int      CHANNEL_MSG_SECENDS = 5000; //5000毫秒=5秒
}
