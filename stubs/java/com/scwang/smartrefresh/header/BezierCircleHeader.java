package com.scwang.smartrefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

/**
 * Stand-in for the pull-to-refresh library's bezier circle header: a band in the primary color (set by the
 * layout as background) with a white circle growing with the part of the header pulled into sight.
 */
public class BezierCircleHeader extends View implements RefreshHeader {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BezierCircleHeader(Context context) {
        this(context, null);
    }

    public BezierCircleHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xffffffff);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        float shown = Math.max(0, Math.min(h, h + getTranslationY()));
        canvas.drawCircle(getWidth() / 2f, h - shown / 2f, shown / 4f, mPaint);
    }
}
