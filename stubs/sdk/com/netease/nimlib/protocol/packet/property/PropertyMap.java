// Stand-in for the IM SDK (stubs/sdk): field-id keyed values of a protocol record, kept in arrival order.
package com.netease.nimlib.protocol.packet.property;

import java.util.ArrayList;
import java.util.List;

public class PropertyMap {
    public final List<Integer> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public void put(int key, Object value) {
        int i = keys.indexOf(key);
        if (i >= 0) {
            values.set(i, value);
        } else {
            keys.add(key);
            values.add(value);
        }
    }

    public boolean has(int key) {
        return keys.contains(key);
    }

    public int getKey(int index) {
        return keys.get(index);
    }

    public String getStringAt(int index) {
        Object v = values.get(index);
        return v == null ? null : String.valueOf(v);
    }

    public String getString(int key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : getStringAt(i);
    }

    public long getLong(int key) {
        String s = getString(key);
        return s == null || s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public int getInteger(int key) {
        return (int) getLong(key);
    }
}
