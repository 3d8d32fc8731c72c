// Stand-in for the RTC SDK's thread helpers: one background HandlerThread ("nrtc_thread") for
// delayed work, recreated when it has ended.
package com.netease.nrtc.base.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

public final class ThreadUtils {
    private static HandlerThread thread;
    private static Handler handler;

    private ThreadUtils() {
    }

    public static synchronized Handler getHandler() {
        if (handler == null || !thread.isAlive()) {
            thread = new HandlerThread("nrtc_thread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static boolean postDelayed(Runnable task, long delayMs) {
        return getHandler().postDelayed(task, delayMs);
    }

    /**
     * Waits up to timeoutMs for the thread to end, ignoring interrupts (the interrupt flag is set
     * again afterwards). Returns whether the thread has ended.
     */
    public static boolean joinUninterruptibly(Thread target, long timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        boolean interrupted = false;
        long left = timeoutMs;
        while (left > 0) {
            try {
                target.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = deadline - SystemClock.elapsedRealtime();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !target.isAlive();
    }

    public static String currentThreadInfo() {
        Thread current = Thread.currentThread();
        return "@[name=" + current.getName() + ", id=" + current.getId() + "]";
    }
}
