/*
 * Boots the Spring context and, once it is ready, starts the aio server through Aio.start(). It
 * also supplies a default AioReceiver callback, which any AioReceive bean defined by the
 * application displaces.
 */
package xin.alum.aio;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

import xin.alum.aio.handler.AioReceive;
import xin.alum.aio.handler.AioReceiver;

/**
 * 启动：Spring 上下文就绪后启动 aio 服务
 */
@SpringBootApplication
public class AioApplication implements CommandLineRunner {

    public static void main(String[] args) {
        SpringApplication.run(AioApplication.class, args);
    }

    /**
     * 默认回调，应用自己的 AioReceive Bean 会替代它
     */
    @Bean
    @ConditionalOnMissingBean(AioReceive.class)
    public AioReceive aioReceiver() {
        return new AioReceiver();
    }

    /**
     * Runs after the context has refreshed, so every bean, including the receiver, exists before
     * the server starts.
     */
    @Override
    public void run(String... args) {
        Aio.start();
    }
}
