/*
 * Turns raw touch-up events into single or double taps. The first up starts a delayed single-tap
 * task, and a second up before it runs cancels that task and reports a double tap. The count and
 * the first view are shared between onTouch and the delayed task, and both run on the main thread.
 */
package com.misavel.mobile_meeting.ui.meeting.entity;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 区分单击与双击：抬起后在双击间隔内再次抬起为双击，否则间隔结束时为单击
 */
public class MyTouchListener implements View.OnTouchListener {
    private final MyTouchCallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 when idle and 1 while a single tap is pending; it is reset to 0 on either outcome.
     */
    private int clickCount;
    private View clickedView;

    private final Runnable singleClick = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
            // Reports the view from the first tap.
            callBack.oneClick(clickedView);
        }
    };

    public MyTouchListener(MyTouchCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clickCount++;
            if (clickCount == 1) {
                clickedView = v;
                // Waits the system double-tap timeout before treating the tap as single.
                handler.postDelayed(singleClick, ViewConfiguration.getDoubleTapTimeout());
            } else {
                handler.removeCallbacks(singleClick);
                clickCount = 0;
                // Reports the second tap's view, which can differ from the first if one listener
                // is shared between views.
                callBack.doubleClick(v);
            }
        }
        // Returning true consumes every event, so the view's own click and long-click handling
        // never run.
        return true;
    }

    public interface MyTouchCallBack {
        void oneClick(View v);

        void doubleClick(View v);
    }
}
