/*
 * Adds pull-to-refresh to one content child. The first child that is not the header becomes the
 * target, and the header is laid out so its bottom edge sits offset pixels below the top padding.
 * A downward drag, taken only while the target cannot scroll up, becomes offset through moveTo,
 * which requests a new layout. Releasing past the trigger distance keeps the header open and calls
 * onRefresh. While refreshing, touches are ignored until the owner calls setRefreshing(false).
 */
package com.misavel.mobile_meeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新布局：子视图到顶后继续下拉露出头部视图，超过头部高度松手即刷新。
 * setRefreshing(false) 收回头部；setTargetScrollWithLayout(true) 时子视图随下拉一起移动。
 */
public class SuperSwipeRefreshLayout extends ViewGroup {
    private static final float DRAG_RATE = 0.5f;
    private static final int DEFAULT_TRIGGER_DP = 64;

    private View target;
    private View headerView;
    private OnPullRefreshListener listener;
    private boolean targetScrollWithLayout;
    private boolean refreshing;

    private final int touchSlop;
    private float downY;
    private boolean dragging;
    private boolean pullEnable;
    private int offset;

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        // A new header starts hidden because offset 0 places it entirely above the content; when a
        // header is replaced, the old view is removed first.
        headerView.setVisibility(View.INVISIBLE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * 只用于结束刷新（false）：头部收回，子视图回到原位
     */
    public void setRefreshing(boolean refreshing) {
        // Passing true only sets the flag, which blocks further pulls; it does not move the
        // header.
        this.refreshing = refreshing;
        if (!refreshing) {
            moveTo(0);
        }
    }

    private View getTarget() {
        // Found once and cached, so children added or reordered afterwards do not change the
        // target.
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != headerView) {
                    target = getChildAt(i);
                    break;
                }
            }
        }
        return target;
    }

    private int triggerDistance() {
        // For example, 64 dp at density 2 gives a fallback trigger of 128 px.
        if (headerView != null && headerView.getMeasuredHeight() > 0) {
            return headerView.getMeasuredHeight();
        }
        return (int) (DEFAULT_TRIGGER_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View child = getTarget();
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (headerView != null) {
            // The header gets the full width and an unspecified height, so it measures to its
            // natural height, and that height becomes the trigger distance.
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View child = getTarget();
        if (child != null) {
            // The target stays in place during a pull unless targetScrollWithLayout is on; then it
            // moves down with the header.
            int childTop = top + (targetScrollWithLayout ? offset : 0);
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        if (headerView != null) {
            int headerBottom = top + offset;
            headerView.layout(left, headerBottom - headerView.getMeasuredHeight(),
                    left + headerView.getMeasuredWidth(), headerBottom);
        }
    }

    private boolean canChildScrollUp() {
        View child = getTarget();
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A pull can only begin when the target is already at its top; otherwise the target keeps
        // the gesture for its own scrolling.
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the touch slop takes the gesture from the child;
                // upward moves never do.
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                // dy is measured from the down position recorded here or in onInterceptTouchEvent.
                float dy = ev.getY() - downY;
                if (!dragging && dy > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The finger's travel is halved and capped at twice the trigger distance. With
                    // a 128 px trigger, a 300 px move gives 150 and a 600 px move gives 256.
                    int distance = (int) Math.max(0, dy * DRAG_RATE);
                    distance = Math.min(distance, triggerDistance() * 2);
                    moveTo(distance);
                    if (listener != null) {
                        listener.onPullDistance(distance);
                        boolean enable = distance >= triggerDistance();
                        // onPullEnable fires only when the pull crosses the trigger distance, in
                        // either direction, and not on every move.
                        if (enable != pullEnable) {
                            pullEnable = enable;
                            listener.onPullEnable(enable);
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean release = dragging;
                dragging = false;
                // Reset so that the next pull reports crossing the trigger again.
                pullEnable = false;
                // A release at or past the trigger holds the header open at exactly the trigger
                // height and starts refreshing. A shorter release, or a gesture that never became
                // a drag, springs back to 0.
                if (release && offset >= triggerDistance()) {
                    refreshing = true;
                    moveTo(triggerDistance());
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    moveTo(0);
                }
                return true;
            }
        }
        return true;
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        if (headerView != null) {
            // Keeps the header hidden whenever it is fully retracted.
            headerView.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        requestLayout();
    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }
}
