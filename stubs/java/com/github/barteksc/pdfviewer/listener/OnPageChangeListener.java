package com.github.barteksc.pdfviewer.listener;

/** Stand-in for the pdf viewer library's page change callback. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
