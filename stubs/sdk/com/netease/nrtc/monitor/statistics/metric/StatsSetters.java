// Stand-in for the RTC SDK's stats setter implementation: makes a working instance of a setter
// interface such as AudioVideoStatsSetters. Each call stores its value under the key of the
// method's StatisticDefine* annotation (int[] as a JSONArray); creation fills every key with its
// default b (an int[] key gets b zeros). Each setter returns the proxy, so calls chain.
package com.netease.nrtc.monitor.statistics.metric;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

import org.json.JSONArray;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class StatsSetters {
    private StatsSetters() {
    }

    public static <T> T create(Class<T> type, final Map<String, Object> values) {
        for (Method method : type.getMethods()) {
            String key = keyOf(method);
            if (key != null) {
                values.put(key, defaultOf(method));
            }
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(values, args);
            }
            Object value = args[0];
            values.put(keyOf(method), value instanceof int[] ? toArray((int[]) value) : value);
            return proxy;
        }));
    }

    private static String keyOf(Method method) {
        if (method.isAnnotationPresent(StatisticDefineInt.class)) {
            return method.getAnnotation(StatisticDefineInt.class).key();
        }
        if (method.isAnnotationPresent(StatisticDefineLong.class)) {
            return method.getAnnotation(StatisticDefineLong.class).key();
        }
        if (method.isAnnotationPresent(StatisticDefineString.class)) {
            return method.getAnnotation(StatisticDefineString.class).key();
        }
        if (method.isAnnotationPresent(StatisticDefineInts.class)) {
            return method.getAnnotation(StatisticDefineInts.class).key();
        }
        return null;
    }

    private static Object defaultOf(Method method) {
        if (method.isAnnotationPresent(StatisticDefineInt.class)) {
            return method.getAnnotation(StatisticDefineInt.class).defaultValue();
        }
        if (method.isAnnotationPresent(StatisticDefineLong.class)) {
            return method.getAnnotation(StatisticDefineLong.class).defaultValue();
        }
        if (method.isAnnotationPresent(StatisticDefineString.class)) {
            return method.getAnnotation(StatisticDefineString.class).defaultValue();
        }
        return toArray(new int[method.getAnnotation(StatisticDefineInts.class).defaultLength()]);
    }

    private static JSONArray toArray(int[] ints) {
        JSONArray array = new JSONArray();
        for (int value : ints) {
            array.put(value);
        }
        return array;
    }
}
