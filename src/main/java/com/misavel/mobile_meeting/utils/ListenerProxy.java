/*
 * Fans out listener calls. Callers register listeners of one interface, then call methods on the
 * object from createProxyListener, and each call is replayed on every registered listener in the
 * order they were added.
 */
package com.misavel.mobile_meeting.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听代理：对代理对象的每次调用都转发给所有已添加的监听者
 */
public class ListenerProxy<T> {
    private final Class<T> listenerClass;
    /**
     * Copy-on-write, so listeners can be added or removed while a call is being forwarded; the
     * loop keeps using the snapshot it started with.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public ListenerProxy(Class<T> listenerClass) {
        this.listenerClass = listenerClass;
    }

    public void add(T listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void remove(T listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    public T createProxyListener() {
        return (T) Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        for (T listener : listeners) {
                            try {
                                method.invoke(listener, args);
                            } catch (InvocationTargetException e) {
                                // The listener's own exception is rethrown unwrapped, which ends
                                // the loop, so later listeners are not called.
                                throw e.getCause();
                            }
                        }
                        return null;
                    }
                });
    }
}
