package com.github.barteksc.pdfviewer.listener;

/** Stand-in for the pdf viewer library's scroll callback: positionOffset is the scroll fraction 0..1. */
public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
