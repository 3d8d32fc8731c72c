// Stand-in for the RTC SDK's video quality limit rule: levels run 1 to MAX; 0 lifts the limit
// (back to MAX); any other value is ignored and the current limit stays.
package com.netease.nrtc.video.impl;

public final class QualityLimits {
    public static final int MAX = 11;

    private QualityLimits() {
    }

    public static int resolve(int requested, int current) {
        if (requested == 0) {
            return MAX;
        }
        return requested > 0 && requested <= MAX ? requested : current;
    }
}
