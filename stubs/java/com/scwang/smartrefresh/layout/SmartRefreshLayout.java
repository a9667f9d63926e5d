package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

/**
 * Stand-in for the pull-to-refresh library's layout: wraps one content view; pulling down while the content
 * is at its top moves the header into sight, and releasing it past the header height refreshes.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private RefreshHeader mHeader;
    private int mPrimaryColor;
    private OnRefreshListener mRefreshListener;
    private SimpleMultiPurposeListener mMultiListener;
    private float mDownY;
    private int mOffset;
    private boolean mRefreshing;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderHeight = (int) (100 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** 没有加载更多功能，无需处理 */
    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        return this;
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        View view = header.getView();
        if (mPrimaryColor != 0) {
            view.setBackgroundColor(mPrimaryColor);
        }
        view.setTranslationY(-mHeaderHeight);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
        return this;
    }

    @Override
    public RefreshLayout setPrimaryColorsId(int... colorIds) {
        // Only the first color is used, as the header background; the library also hands the
        // colors to the header, which may take the second as its accent.
        mPrimaryColor = ContextCompat.getColor(getContext(), colorIds[0]);
        if (mHeader != null) {
            mHeader.getView().setBackgroundColor(mPrimaryColor);
        }
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
        mMultiListener = listener;
        return this;
    }

    /** 结束刷新，收起头部 */
    @Override
    public RefreshLayout finishRefresh(boolean success) {
        // The header snaps back at once and success is not read; the library animates the collapse
        // and passes success to the header's finish step.
        if (mRefreshing || mOffset != 0) {
            mRefreshing = false;
            moveTo(0, false);
        }
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return canPull() && ev.getY() - mDownY > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return canPull();
            case MotionEvent.ACTION_MOVE:
                // The header follows the finger one to one, up to twice its height; the library
                // damps the drag so the header moves less than the finger.
                moveTo((int) Math.max(0, Math.min(2 * mHeaderHeight, ev.getY() - mDownY)), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOffset >= mHeaderHeight && !mRefreshing) {
                    mRefreshing = true;
                    moveTo(mHeaderHeight, false);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh(this);
                    }
                } else if (!mRefreshing && mOffset != 0) {
                    moveTo(0, false);
                }
                return true;
            default:
                return false;
        }
    }

    private boolean canPull() {
        View content = content();
        return mHeader != null && !mRefreshing && (content == null || !content.canScrollVertically(-1));
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (mHeader == null || getChildAt(i) != mHeader.getView()) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void moveTo(int offset, boolean dragging) {
        mOffset = offset;
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (mHeader == null) {
            return;
        }
        mHeader.getView().setTranslationY(offset - mHeaderHeight);
        mHeader.getView().invalidate();
        if (mMultiListener != null) {
            mMultiListener.onHeaderMoving(mHeader, dragging, offset / (float) mHeaderHeight, offset,
                    mHeaderHeight, mHeaderHeight);
        }
    }
}
