/*
 * Unlike the library's view, a RelativeLayout with zoom, this one is a ScrollView of fixed boxes
 * that cannot zoom.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the pdf viewer library's view (a renderer on native pdfium): counts the page objects of
 * the file and shows one numbered placeholder box per page in a vertical scroll.
 */
public class PDFView extends ScrollView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private static final int GAP = 8;

    private final LinearLayout mPages;
    private int mPageHeight;
    private int mPageCount;
    private int mCurrentPage;
    private OnPageChangeListener mPageChange;
    private OnPageScrollListener mPageScroll;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xffdddddd);
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.VERTICAL);
        addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void load(Configurator c) {
        String text;
        try {
            text = new String(Files.readAllBytes(c.file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            Log.e("PDFView", "cannot read " + c.file, e);
            return;
        }
        int count = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            count++;
        }

        mPageCount = count;
        mPageChange = c.pageChange;
        mPageScroll = c.pageScroll;
        // Every page box gets this one height, 1.414 times the screen width, whereas the library
        // takes each page's size from the document.
        mPageHeight = (int) (getResources().getDisplayMetrics().widthPixels * 1.414f);
        mPages.removeAllViews();
        for (int i = 0; i < count; i++) {
            TextView page = new TextView(getContext());
            page.setText(String.valueOf(i + 1));
            page.setGravity(Gravity.CENTER);
            page.setBackgroundColor(0xffffffff);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mPageHeight);
            lp.bottomMargin = GAP;
            mPages.addView(page, lp);
        }

        mCurrentPage = Math.max(0, Math.min(c.defaultPage, count - 1));
        if (mCurrentPage > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, mCurrentPage * (mPageHeight + GAP));
                }
            });
        }
        // loadComplete and the first onPageChanged fire synchronously inside load(), after the
        // file is read on the calling thread; the library decodes in a background task and calls
        // back later.
        if (c.load != null) {
            c.load.loadComplete(count);
        }
        if (mPageChange != null) {
            mPageChange.onPageChanged(mCurrentPage, count);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mPageCount == 0) {
            return;
        }
        int range = mPages.getHeight() - getHeight();
        float offset = range > 0 ? Math.min(1f, t / (float) range) : 0f;
        int page = Math.min(t / (mPageHeight + GAP), mPageCount - 1);
        if (mPageScroll != null) {
            mPageScroll.onPageScrolled(page, offset);
        }
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mPageChange != null) {
                mPageChange.onPageChanged(page, mPageCount);
            }
        }
    }

    /** 加载设置 */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener pageChange;
        private OnPageScrollListener pageScroll;
        private OnLoadCompleteListener load;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChange = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            pageScroll = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            load = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
