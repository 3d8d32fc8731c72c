// Stand-in for the RTC SDK's stats key annotation: key is the stats key, defaultLength the length of the zero-filled default array.
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StatisticDefineInts {
    String key();

    int defaultLength();
}
