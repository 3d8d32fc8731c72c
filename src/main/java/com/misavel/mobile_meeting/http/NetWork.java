/*
 * Singleton that reports the type of the active network connection, asking the system connectivity
 * service through the context Utils holds.
 */
package com.misavel.mobile_meeting.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misavel.mobile_meeting.utils.Utils;

/**
 * 网络状态
 */
public class NetWork {
    private static final int TYPE_NONE = -1;
    private static NetWork instance;

    public static NetWork getInstance() {
        synchronized (NetWork.class) {
            if (instance == null) instance = new NetWork();
            return instance;
        }
    }

    private NetWork() {
    }

    /**
     * 当前连接类型：1 Wi-Fi（ConnectivityManager.TYPE_WIFI），0 移动数据（TYPE_MOBILE），
     * 无网络时 -1，其它连接为其 ConnectivityManager 类型值
     */
    public int getConnectedType() {
        ConnectivityManager manager = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected also returns -1, so -1 covers both no
        // network and still connecting.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // getType returns the ConnectivityManager constant, e.g. 1 on Wi-Fi and 0 on mobile data.
        return info.getType();
    }
}
