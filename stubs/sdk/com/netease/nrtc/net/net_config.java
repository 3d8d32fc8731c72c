// Stand-in for the RTC SDK's native net library configuration.
package com.netease.nrtc.net;

import java.util.ArrayList;
import java.util.List;

public final class net_config {
    public List<String> turnip = new ArrayList<>();
    public List<String> proxyip = new ArrayList<>();
    public int audioState;
}
