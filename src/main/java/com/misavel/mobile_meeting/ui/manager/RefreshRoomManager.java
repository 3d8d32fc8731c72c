/*
 * Shares one lazily created manager that keeps listeners for room-list refresh events. A
 * ListenerProxy typed to OnRefreshRoomListener holds the registered listeners. The listener object
 * it creates once in the constructor is handed out by getListener. Code that raises a refresh
 * calls that shared object, while subscribers come and go through addListener and removeListener
 * on the same proxy.
 */
package com.misavel.mobile_meeting.ui.manager;

import com.misavel.mobile_meeting.ui.Interface.OnRefreshRoomListener;
import com.misavel.mobile_meeting.utils.ListenerProxy;

/**
 * <pre>
 * desc   : 刷新房间列表 管理类
 * </pre>
 */
public class RefreshRoomManager extends BaseManager<OnRefreshRoomListener>
{
    private static RefreshRoomManager m_hInstance;
    private final ListenerProxy<OnRefreshRoomListener> m_objListenerProxy;
    private final OnRefreshRoomListener m_listenerSystem;

    public RefreshRoomManager()
    {
        m_objListenerProxy = new ListenerProxy<>(OnRefreshRoomListener.class);
        m_listenerSystem = m_objListenerProxy.createProxyListener();
    }

    public static RefreshRoomManager getInstance()
    {
        try
        {
            if(m_hInstance == null)
            {
                m_hInstance = new RefreshRoomManager();
            }
            return m_hInstance;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public OnRefreshRoomListener getListener()
    {
        return m_listenerSystem;
    }

    @Override
    public void addListener(OnRefreshRoomListener listener)
    {
        m_objListenerProxy.add(listener);
    }

    @Override
    public void removeListener(OnRefreshRoomListener listener)
    {
        m_objListenerProxy.remove(listener);
    }
}
