/*
 * Maps group keys to Sessions channel groups, including per-user groups keyed with the user
 * prefix. The ALL_SESSIONS key, in any letter case, resolves to the Spring Sessions bean instead
 * of a map entry. Sends go to the cluster bus when cluster mode is on, and otherwise straight to
 * the local group.
 */
package xin.alum.aio.groups;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroupFuture;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import xin.alum.aio.model.Transportable;
import xin.alum.aio.util.ApplicationContextUtil;

/*
 * 管道会话组
 */
@Component
public class SessionGroups extends ConcurrentHashMap<String, Sessions> {
    private final ClusterProperties clusterProperties;

    public SessionGroups(ClusterProperties clusterProperties) {
        this.clusterProperties = clusterProperties;
    }

    public Sessions bind(Channel ch, String key) {
        // On a miss, get supplies a new Sessions(key), which computeIfAbsent then stores.
        Sessions nSessions = super.computeIfAbsent(key, this::get);
        if (nSessions.add(ch))
            super.putIfAbsent(key, nSessions);
        return nSessions;
    }

    public void unbind(Channel ch, String key) {
        // An unknown key yields a fresh empty group, so the removal does nothing; a group emptied
        // by this call is dropped from the map.
        Sessions group = get(key);
        group.remove(ch);
        if (group.isEmpty()) super.remove(key);
    }

    public Sessions exit(String userId, String key) {
        Sessions users = get(Sessions.PREFIX_BIND_USER_GROUP.concat(userId));
        // Unlike unbind, this leaves an emptied group in the map.
        Sessions group = get(key);
        users.forEach(group::remove);
        return group;
    }


    public Sessions get(String key) {
        if (key.equalsIgnoreCase(Sessions.ALL_SESSIONS)) { //全部会话用静态实例，用于管道消息广播群发
            return ApplicationContextUtil.getBean(Sessions.class);
        } else {
            // A miss returns a new group that is not stored, so channels added to it are not
            // visible through the map.
            return super.getOrDefault(key, new Sessions(key));
        }
    }

    public void alls(Transportable msg) {
        // alls follows cluster mode through sends, while all writes only to local channels.
        sends(Sessions.ALL_SESSIONS, msg);
    }

    public ChannelGroupFuture all(Transportable msg) {
        return get(Sessions.ALL_SESSIONS).sends(msg);
    }

    /*
     * 送消息到频道(普通消息)
     * @param groupKey     会话组key
     * @param msg          消息
     */
    public void sends(String groupKey, Transportable msg) {
        if (clusterProperties.getMode() != ClusterProperties.ClusterMode.None) {
            Objects.requireNonNull(ApplicationContextUtil.getBean(ClusterFactory.class)).push(groupKey, msg);
        } else {
            get(groupKey).sends(msg);
        }
    }



}
