/*
 * Tracks connected channels as Netty channel groups and binds them to users. The Spring bean,
 * built by the no-arg constructor, is the all-connections group; SessionGroups creates named
 * instances for per-user and other groups. bindUser tags the channel, displaces an older channel
 * of the same user and platform, then adds the channel to both sets. Group sends pick channels
 * with a ChannelMatcher.
 */
package xin.alum.aio.groups;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.ChannelMatcher;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

import xin.alum.aio.Aio;
import xin.alum.aio.constant.AioAttr;
import xin.alum.aio.constant.AioClose;
import xin.alum.aio.constant.AioConstant;
import xin.alum.aio.constant.AioPlatform;
import xin.alum.aio.handler.BaseServerHandler;
import xin.alum.aio.model.Events;
import xin.alum.aio.model.Transportable;
import xin.alum.aio.util.ApplicationContextUtil;

/**
 * Autowired fields are filled only in the Spring bean; instances built with new Sessions(name)
 * keep them null.
 */
@Component
public class Sessions extends DefaultChannelGroup {
    public static final String PREFIX_BIND_USER_GROUP = "AIO_USER_";
    public static final  String ALL_SESSIONS = "AIO-ALL-SESSIONS";
    static long bytes = 0l;

    private final InternalLogger logger = InternalLoggerFactory.getInstance(Sessions.class);
    @Autowired
    private SessionGroups groups;
    @Autowired
    private ClusterProperties clusterProperties;


    public Sessions() {
        super(ALL_SESSIONS, GlobalEventExecutor.INSTANCE);
    }

    public Sessions(String name) {
        super(name, GlobalEventExecutor.INSTANCE);
    }

    /**
     * Adds the channel here, then indexes it under its user key, and returns whether that user
     * group holds it. The timing is logged only when both steps take over 50 ms.
     */
    private  Boolean bind(Channel ch, String uid) {
        StopWatch watch = new StopWatch();
        watch.start("BIND-ALL");
        if(!super.contains(ch))super.add(ch);
        watch.stop();
        //组索引——用于快速批量发送消息给同用户id的会话用户
        watch.start("BIND-USER");
        // For uid "42" the index key is "AIO_USER_42".
        boolean bResult = groups.bind(ch, PREFIX_BIND_USER_GROUP.concat(uid)).contains(ch);
        watch.stop();
        if(watch.getTotalTimeMillis()>50)
        logger.info("{}新连接接入UID-{},在线-{}人,总用时-{}ms,\n{}",ch,uid,super.size(),watch.getTotalTimeMillis(),watch.prettyPrint());
        return bResult;
    }

    /**
     * Displaces at most one channel: the first one in the user group whose short id differs,
     * ignoring case, from the session cid and whose platform attribute equals the session
     * platform's enum name.
     */
    public void kick(Session session){
        Sessions sessions = groups.get(PREFIX_BIND_USER_GROUP.concat(session.getUid()));
        if(null!=sessions){
            ChannelMatcher matcher = c -> !(c.id().asShortText().equalsIgnoreCase(session.getCid())) && c.attr(AioAttr.PLATFORM).get().equals(session.getPlatform().name());
            for (Channel ch : sessions) {
                if (matcher.matches(ch)) {
                    offline(ch, session);
                    break;
                }
            }
        }
    }

    /*
      挤掉旧连接直接下线
     */
    private void offline(Channel old, Session session) {
        // The kick event is written before onClose runs with KILL; the pipeline must hold a
        // BaseServerHandler under PIPELINE_SOCKET.
        Events event = Aio.request.onKick(old, session);
        logger.warn("{}通知用户ID【{}】旧连接下线",old, session.getUid());
        old.writeAndFlush(event);
        BaseServerHandler handler = (BaseServerHandler) old.pipeline().get(AioConstant.PIPELINE_SOCKET);
        handler.onClose(old,AioClose.KILL);
     }

    public String getClientIP(Channel ch) {
        // Requires an IP-based channel; only the host part of the address is returned.
        InetSocketAddress ip = (InetSocketAddress)ch.remoteAddress();
        return ip.getAddress().getHostAddress();
    }

    public String getUId(Channel ch) {
        return ch.attr(AioAttr.UID).get();
    }

    public Object getAttr(Channel ch, String key) {
        // AttributeKey.valueOf returns one key per name, so getAttr and setAttr with the same
        // string share a slot.
        return ch.attr(AttributeKey.valueOf(key)).get();
    }

    public  <T> void setAttr(Channel ch, String key, T  val) {
        ch.attr(AttributeKey.valueOf(key)).set(val);
    }

    public void bindUid(Channel ch, String userId) {
        this.bindUser(ch, userId, AioPlatform.NON, "");
    }

    public void bindUser(Channel ch, String userId, String deviceId) {
        this.bindUser(ch, userId, AioPlatform.NON, deviceId);
    }

    /*
     * 绑定用户ID UID索引
     * @param ch           连接通道
     * @param userId       用户ID，用于绑定用户ID索引
     * @param platform     终端类型，用于绑定用户ID索引
     * @param deviceId     设备ID
     */
    public Boolean bindUser(Channel ch, String userId, AioPlatform platform, String deviceId) {
        //检测用户+终端类型是否存在旧连接，否则通知集群总线，用于集群下线
        Optional<Channel> found = super.stream().filter(c -> c.attr(AioAttr.UID).get().equals(userId) && c.attr(AioAttr.PLATFORM).get().equals(platform.name())).findFirst();
        // A local duplicate is displaced here; only when none exists and cluster mode is on does
        // the kick go to the cluster bus.
        if (found.isPresent()) {
            offline(found.get(), new Session(userId,  ch.id(), platform, getClientIP(ch), deviceId));
        }else if(clusterProperties.getMode() != ClusterProperties.ClusterMode.None){
            ApplicationContextUtil.getBean(ClusterFactory.class).kick(new Session(userId,  ch.id(), platform, getClientIP(ch), deviceId));
        }
        // The attributes are set after the duplicate scan, with the platform stored as its enum
        // name.
        ch.attr(AioAttr.UID).set(userId);
        ch.attr(AioAttr.PLATFORM).set(platform.name());
        ch.attr(AioAttr.DEVICE_ID).set(deviceId);
        ch.attr(AioAttr.UIP).set(getClientIP(ch));

        return bind(ch,userId);
    }

    /*
     * 向所有连接通道发送消息(普通消息)
     */
    public ChannelGroupFuture sends( Transportable msg) {
        //高优先级消息——发送到全部连接的渠道（不受写缓存高低值限制）;
        return  msg.getPriority().intValue() > 0 ? sends(ch -> ch.isOpen(), msg): sends(ch -> ch.isWritable(), msg); //普通消息只发送到可写的通道
    }

    /**
     * 发送到指定的UID连接群
     *
     * @param uid 用户ID
     * @param msg 转发的消息
     */
    public void send(String uid, Transportable msg) {
        // A null or empty uid sends nothing and only logs an error.
        if (uid !=null && !uid.isEmpty()) {
            if (clusterProperties.getMode() != ClusterProperties.ClusterMode.None) {
                Objects.requireNonNull(ApplicationContextUtil.getBean(ClusterFactory.class)).push(PREFIX_BIND_USER_GROUP.concat(uid), msg);
            } else {
                groups.get(PREFIX_BIND_USER_GROUP.concat(uid)).sends(msg);
            }
        } else {
            logger.error("Channel未绑定uid={}，无法发送!", uid);
        }
    }

    /*
     * 指定发送消息（不包括自己）
     */
    public ChannelGroupFuture sends(Channel ch, Transportable msg) {
        // Skips the sender by comparing ChannelId references, and reaches any open channel
        // whatever its writability.
        return  sends((Channel c) -> !(c.id() == ch.id()) && c.isOpen(), msg);
    }

    /*
     * 对通道列表广播消息(群消息)
     */
    public ChannelGroupFuture sends( ChannelMatcher matcher, Transportable msg) {
        // Group write does not flush, so the flush with the same matcher pushes the queued
        // messages out.
        ChannelGroupFuture future = super.write(msg, matcher);
        super.flush(matcher); //置后清空;
        return future;
    }
}
