// Stand-in for the IM SDK (stubs/sdk): entry point: set-up and the services.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.impl.AuthServiceImpl;
import com.netease.nimlib.impl.Events;
import com.netease.nimlib.impl.FriendServiceImpl;
import com.netease.nimlib.impl.MsgServiceImpl;
import com.netease.nimlib.impl.TeamServiceImpl;
import com.netease.nimlib.impl.UserServiceImpl;
import com.netease.nimlib.link.ImLink;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NIMClient {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Sets the SDK up for the application: the IM server from the assets' servers.properties
     * (im.url). Any earlier session, its event thread, observers and local copy are dropped.
     */
    public static synchronized void init(Context context) {
        Properties p = new Properties();
        try (InputStream in = context.getAssets().open("servers.properties")) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("servers.properties not readable", e);
        }
        AuthServiceImpl.endSessionIfAny();
        ObserverDispatcher.clear();
        SdkState.setContext(context.getApplicationContext());
        Events.listen(ImLink.reset(p.getProperty("im.url")));
        services.clear();
        services.put(AuthService.class, new AuthServiceImpl());
        services.put(FriendService.class, new FriendServiceImpl());
        services.put(UserService.class, new UserServiceImpl());
        services.put(MsgService.class, new MsgServiceImpl());
        services.put(TeamService.class, new TeamServiceImpl());
    }

    /**
     * The service of the given interface. Observer services (AuthServiceObserver,
     * MsgServiceObserve, TeamServiceObserver) register under "SimpleName/method".
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> clazz) {
        Object s = services.get(clazz);
        if (s == null) {
            s = Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, (proxy, method, args) -> {
                ObserverDispatcher.register(clazz.getSimpleName() + "/" + method.getName(), (Observer) args[0], (Boolean) args[1]);
                return null;
            });
            services.put(clazz, s);
        }
        return (T) s;
    }
}
