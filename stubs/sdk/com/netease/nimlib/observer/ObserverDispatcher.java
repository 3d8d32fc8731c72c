// Stand-in for the IM SDK (stubs/sdk): registry of observers by "ServiceObserverClass/method" key; events are handed over on the
// caller's thread, which is the main thread for everything the SDK dispatches.
package com.netease.nimlib.observer;

import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ObserverDispatcher {
    private static final Map<String, List<Observer>> observers = new HashMap<>();

    private ObserverDispatcher() {
    }

    public static synchronized void register(String key, Observer observer, boolean register) {
        List<Observer> list = observers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(key, list);
        }
        list.remove(observer);
        if (register) {
            list.add(observer);
        }
    }

    /** Drops every observer (a new SDK set-up). */
    public static synchronized void clear() {
        observers.clear();
    }

    @SuppressWarnings("unchecked")
    public static void dispatch(String key, Object event) {
        List<Observer> list;
        synchronized (ObserverDispatcher.class) {
            List<Observer> current = observers.get(key);
            if (current == null) {
                return;
            }
            list = new ArrayList<>(current);
        }
        for (Observer o : list) {
            o.onEvent(event);
        }
    }
}
