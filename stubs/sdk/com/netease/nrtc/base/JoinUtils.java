// Stand-in for the RTC SDK's join helper: a null list joins to "".
package com.netease.nrtc.base;

public final class JoinUtils {
    private JoinUtils() {
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }
}
