/*
 * Boots the Netty server from configuration. The overloads only differ in how they obtain the
 * AioConfig: from the Spring context through ApplicationContextUtil, or passed in.
 * start(AioConfig) does the real work. Three public static fields (receiver, cluster message and
 * config) are set here and read later by other handlers, so start has to run before those handlers
 * rely on them. Each accepted connection gets, in order, optional TLS, the protocol-sniffing
 * PortUnificationHandshake, an optional debug logger, traffic shaping, an optional write timeout
 * and idle detection.
 */
package xin.alum.aio;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.util.ResourceLeakDetector;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import xin.alum.aio.config.AioConfig;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.groups.ClusterMessage;
import xin.alum.aio.handler.AioReceive;
import xin.alum.aio.handler.AioReceiver;
import xin.alum.aio.handler.LoggerHandler;
import xin.alum.aio.server.PortUnificationHandshake;
import xin.alum.aio.util.ApplicationContextUtil;

/**
 * @ClassName: Aio
 * @Description: 服务器
 */
public final class Aio {
    /**
     * Default receiver. start(AioConfig) replaces it when the Spring context holds an AioReceive
     * bean and keeps it otherwise.
     */
    public static AioReceive request = new AioReceiver();
    /**
     * Set only by start(ClusterMessage); the other overloads leave it null.
     */
    public static ClusterMessage message;
    /**
     * Starts as a fresh AioConfig and is overwritten by whichever config start receives.
     * ProtoDecoder reads its gzip setting on every decode.
     */
    public static AioConfig properties = new AioConfig();
    private final static InternalLogger logger = InternalLoggerFactory.getInstance(Aio.class);

    /**
     * If the config lookup returns null, nothing starts and properties is left null as well.
     */
    public static void start() {
        properties = ApplicationContextUtil.getBean(AioConfig.class);
        if (null != properties) {
            start(properties);
        }
    }

    /**
     * Stores the cluster message first, then requires a config bean and throws
     * NullPointerException when there is none.
     */
    public static void start(ClusterMessage message) {
        Aio.message = message;
        start(Objects.requireNonNull(ApplicationContextUtil.getBean(AioConfig.class)));
    }

    /**
     * Blocks until the port is bound. Returns without binding when enable is false. On a bind
     * failure it shuts both loop groups down and rethrows as IllegalStateException.
     */
    public static void start(AioConfig prop) {
        properties = prop;
        if (!prop.isEnable()) {
            logger.warn("{}服务已关闭,如需启用,请AioProperties的enable参数", AioConstant.PROJECT_NAME);
            return;
        }
        // A Spring-provided AioReceive wins; a null lookup keeps the receiver already in
        // Aio.request.
        AioReceive receiver = ApplicationContextUtil.getBean(AioReceive.class);
        Aio.request = receiver != null ? receiver : Aio.request;
        switch (prop.getCluster().getMode()) {
            case None:
                logger.warn("{} 服务未开启集群模式", AioConstant.PROJECT_NAME);
                break;
            default:
                logger.warn("{} 服务开启【{}】集群模式", AioConstant.PROJECT_NAME, prop.getCluster().getMode());
        }
        // ADVANCED leak detection records where leaked pooled buffers were last accessed, which
        // matters because the pooled allocator is used below.
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
        System.setProperty("org.jboss.netty.epollBugWorkaround", "true");
        final int inetPort = prop.getPort();
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // Write, watermark and socket buffer sizes are configured in KiB; multiplying by 1024
        // turns a high of 64 into 65536 bytes.
        int k = 1024;
        final int wHigh = properties.getWrite().getHigh() * k;
        final int wLow = properties.getWrite().getLow() * k;
        final int rcvBuf = properties.getWrite().getRcvbuf() * k;
        final int sendBuf = properties.getWrite().getSndbuf() * k;
        // Native epoll is used when the platform supports it, else NIO. The same Epoll.isAvailable
        // check picks the server channel class below, so loop groups and channel type always
        // match.
        final EventLoopGroup parentGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(prop.getThreads().getParent()) : new NioEventLoopGroup(prop.getThreads().getParent());
        final EventLoopGroup childGroup = Epoll.isAvailable() ? new EpollEventLoopGroup(prop.getThreads().getChild()) : new NioEventLoopGroup(prop.getThreads().getChild());
        try {
            serverBootstrap.group(parentGroup, childGroup)  // 主服务器 和 子服务器
                    .channel(Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 8192) //如果工作线程忙碌,接受请求队列容量 (超出的会直接) 连接请求.会拒绝
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000) //超时时间
                    .option(ChannelOption.SO_RCVBUF, rcvBuf) // 接收缓存
                    .option(ChannelOption.MAX_MESSAGES_PER_WRITE, prop.getWrite().getCount())// 每次最多写的次数
                    .option(ChannelOption.WRITE_SPIN_COUNT, prop.getWrite().getCount())// 写循环的最大次数
                    .option(ChannelOption.SO_REUSEADDR, true)// 是否允许端口复用
                    .option(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, false)// 是否使用同一EventLoop 否的话会有阻塞的可能
                    .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)

                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        // Runs once for every accepted connection. With ssl on, a new self-signed
                        // certificate and SslContext are generated for each connection.
                        @Override
                        protected void initChannel(SocketChannel ch) throws CertificateException, SSLException {
                            if (prop.isSsl()) { //主动SSL认证
                                final SelfSignedCertificate ssc = new SelfSignedCertificate();
                                final SslContext sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
                                ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                            }
                            // Added after the TLS handler so it sees decrypted bytes, and before
                            // the handlers below, which therefore sit behind it in the pipeline.
                            ch.pipeline().addLast(new PortUnificationHandshake()); //首次与客户端交互，数据混合协议中心
                            if (logger.isDebugEnabled()) {
                                ch.pipeline().addLast(new LoggerHandler(LogLevel.INFO));
                            }
                            // Write limit is wHigh and read limit is wLow, in bytes per second,
                            // rechecked every 1000 ms; a high of 64 KiB caps writes at 65536 bytes
                            // per second.
                            ch.pipeline().addLast(new ChannelTrafficShapingHandler(wHigh, wLow, 1000));
                            // A timeout of zero skips the handler entirely; the int constructor of
                            // WriteTimeoutHandler takes seconds.
                            if (prop.getWrite().getTimeOut() != 0){
                                ch.pipeline().addLast(new WriteTimeoutHandler(prop.getWrite().getTimeOut()));
                            }
                            // Reader, writer and all-idle times are in seconds, and Netty treats a
                            // zero as disabling that kind of idle event.
                            ch.pipeline().addLast(new IdleStateHandler(prop.getIdle().getReader(), prop.getIdle().getWriter(), prop.getIdle().getAll(), TimeUnit.SECONDS));

                        }
                    })
                    .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(wLow, wHigh))
                    .childOption(ChannelOption.SO_SNDBUF, sendBuf)
                    //决定消息是即刻写出，还是累积成一个块之后才写 [将小的碎片组装为大包,充分利用网络]
                    .childOption(ChannelOption.TCP_NODELAY, false)
                    .childOption(ChannelOption.SINGLE_EVENTEXECUTOR_PER_GROUP, false) //是否使用同一EventLoop 否的话会有阻塞的可能
                    .childOption(ChannelOption.SO_LINGER, 0)
                    .childOption(ChannelOption.SO_KEEPALIVE, false); //是否为长连接

            ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.ADVANCED);
            // sync makes start block until the bind completes and throws if binding fails, which
            // sends control to the catch block.
            ChannelFuture future = serverBootstrap.bind(inetPort).sync();
            // newSucceededFuture is already complete, so the listener runs at once and only logs;
            // start does not wait for the server channel to close.
            future.channel().newSucceededFuture().addListener((f) -> {
                logger.info("{} 服务启动成功,端口号为 {}.", AioConstant.PROJECT_NAME, inetPort);
                logger.info("{} 通道写入水位{}/{}.", AioConstant.PROJECT_NAME, wLow, wHigh);
                String logBanner = "\n" +
                        "* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n" +
                        "*                                                                                   *\n" +
                        "*                               Welcome to {}.                                     *\n" +
                        "*                                                                                   *\n" +
                        "*            If you have any questions, please contact us contact@mail.example.     *\n" +
                        "*                                                                                   *\n" +
                        "* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *\n";
                logger.info(logBanner, AioConstant.PROJECT_NAME);
            });
        } catch (Exception e) {
            // Both groups were created before the try, so they are released here before the error
            // reaches the caller.
            logger.error(e);
            parentGroup.shutdownGracefully();
            childGroup.shutdownGracefully();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Everything is static; construction, even by reflection, is refused.
     */
    private Aio() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
