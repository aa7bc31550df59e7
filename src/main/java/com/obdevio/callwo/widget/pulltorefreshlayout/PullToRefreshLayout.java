package com.obdevio.callwo.widget.pulltorefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh around a RecyclerView. Pulling down while the list is at its top shows a header;
 * releasing past the header's height calls OnRefreshListener.onRefresh(), and refreshFinish ends
 * the refreshing state.
 */
public class PullToRefreshLayout extends FrameLayout {

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;

    private int state = INIT;
    private OnRefreshListener mListener;
    private TextView headerView;
    private int headerHeight;
    private int touchSlop;
    private float pullDistance = 0;
    private float downY;
    private boolean dragging = false;
    private ValueAnimator animator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(Color.GRAY);
        headerView.setText("下拉刷新");
        addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        headerView.setTranslationY(-headerHeight);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Ends the refreshing state: 0 shows success, 1 failure, then the header slides away.
     */
    public void refreshFinish(int refreshResult) {
        if (state != REFRESHING) {
            return;
        }
        state = DONE;
        headerView.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == DONE) {
                    animateTo(0);
                }
            }
        }, 800);
    }

    /**
     * True when the list cannot scroll further up, so a downward drag may pull the header.
     */
    protected boolean canPull() {
        View target = findTarget(this);
        return target == null || !target.canScrollVertically(-1);
    }

    /**
     * The scrolling view inside this layout.
     */
    protected boolean isTarget(View view) {
        return view instanceof RecyclerView;
    }

    private View findTarget(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == headerView) {
                continue;
            }
            if (isTarget(child)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findTarget((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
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
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                if (dragging) {
                    // Half the finger's travel, for a little resistance
                    setPullDistance(Math.max(0, (ev.getY() - downY - touchSlop) / 2));
                    if (state == INIT || state == RELEASE_TO_REFRESH) {
                        state = pullDistance >= headerHeight ? RELEASE_TO_REFRESH : INIT;
                        headerView.setText(state == RELEASE_TO_REFRESH ? "释放立即刷新" : "下拉刷新");
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (state == RELEASE_TO_REFRESH) {
                        state = REFRESHING;
                        headerView.setText("正在刷新");
                        animateTo(headerHeight);
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        animateTo(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDragIfNeeded(float y) {
        if (!dragging && state != REFRESHING && state != DONE && y - downY > touchSlop && canPull()) {
            dragging = true;
            if (animator != null) {
                animator.cancel();
            }
            state = INIT;
        }
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(pullDistance, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullDistance((Float) animation.getAnimatedValue());
                if (pullDistance == 0 && state == DONE) {
                    state = INIT;
                    headerView.setText("下拉刷新");
                }
            }
        });
        animator.start();
    }

    private void setPullDistance(float distance) {
        pullDistance = distance;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(child == headerView ? distance - headerHeight : distance);
        }
    }
}
