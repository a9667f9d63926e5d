package com.github.barteksc.pdfviewer.listener;

/** Stand-in for the pdf viewer library's load callback. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
