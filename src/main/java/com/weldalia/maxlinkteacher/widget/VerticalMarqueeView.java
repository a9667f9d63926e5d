/*
 * Cycles a set of child views vertically: each new view slides up from below as the current one
 * slides out above, one step every three seconds. One Runnable on a main-looper Handler drives the
 * cycle. setViews and onAttachedToWindow remove any pending run before posting, so at most one run
 * is queued, and onDetachedFromWindow removes it. Clicks on any child reach the listener together
 * with the child's index.
 */
package com.weldalia.maxlinkteacher.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.List;

/**
 * 垂直滚动的跑马灯，逐条向上翻动显示
 */
public class VerticalMarqueeView extends ViewAnimator {

    /**
     * Delay in milliseconds between steps; the first step also waits this long after posting.
     */
    private static final int INTERVAL = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnItemClickListener onItemClickListener;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // With zero or one child there is nothing to flip, but the runnable still reschedules
            // itself.
            if (getChildCount() > 1) {
                showNext();
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    private final OnClickListener itemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // indexOfChild matches the position in the list given to setViews, because
                // children are added in that order.
                onItemClickListener.onItemClick(indexOfChild(v), v);
            }
        }
    };

    public VerticalMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    /**
     * Offsets are fractions of the view's own height: the in animation goes from 1 to 0 (one
     * height below into place), the out animation from 0 to -1 (up by one height). Each lasts 500
     * ms, well inside the 3000 ms interval.
     */
    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(500);
        return animation;
    }

    /** 设置要滚动显示的视图，从第一个开始；点击显示中的视图回调onItemClick */
    public void setViews(List<View> views) {
        // Cancelling first restarts the three-second wait from now and keeps two runnables from
        // stepping at once.
        handler.removeCallbacks(turn);
        removeAllViews();
        for (View view : views) {
            // A view may have only one parent, so it is detached from any earlier one before being
            // added.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setOnClickListener(itemClick);
            addView(view);
        }
        // When not attached, onAttachedToWindow starts the cycle later instead.
        if (isAttachedToWindow()) {
            handler.postDelayed(turn, INTERVAL);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(turn);
        handler.postDelayed(turn, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
