// Stand-in for the RTC SDK's app lifecycle monitor: counts the started activities of the
// application (EngineConstants.appContext; a new application starts the count again) and tells
// listeners when the app comes to the foreground (first activity started) or goes to the
// background (last one stopped).
package com.netease.nrtc.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.netease.nrtc.engine.impl.EngineConstants;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    public interface LifecycleListener {
        void onForegroundChanged(boolean foreground);
    }

    private static LifecycleMonitor instance;

    /** Guarded by the monitor itself. */
    public final List<LifecycleListener> listeners = new ArrayList<>();
    private int startedActivities;
    private Application application;

    public static synchronized LifecycleMonitor getInstance() {
        if (instance == null) {
            instance = new LifecycleMonitor();
        }
        if (EngineConstants.appContext instanceof Application && EngineConstants.appContext != instance.application) {
            instance.application = (Application) EngineConstants.appContext;
            instance.application.registerActivityLifecycleCallbacks(instance);
            instance.startedActivities = 0;
        }
        return instance;
    }

    private void notifyForeground(boolean foreground) {
        List<LifecycleListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (LifecycleListener listener : copy) {
            listener.onForegroundChanged(foreground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            notifyForeground(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            notifyForeground(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
