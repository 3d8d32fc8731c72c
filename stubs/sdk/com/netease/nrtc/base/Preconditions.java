// Stand-in for the RTC SDK's argument checks.
package com.netease.nrtc.base;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
