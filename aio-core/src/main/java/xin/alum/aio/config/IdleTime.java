package xin.alum.aio.config;

import lombok.Data;

/*
使用idleState定时检测客户端的读，写，读写超时
*/
@Data
public class IdleTime {
    /**
     * The defaults are ordered with reader shortest and all longest: 6, 10, 60.
     */
    private int reader = 6; //读超时检测
    private int writer = 10; // 写超时检测
    private int all = 60; // 读写超时检测
    private int attempts = 5; //重试次数
}
