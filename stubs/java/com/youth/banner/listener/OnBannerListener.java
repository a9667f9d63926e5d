package com.youth.banner.listener;

/** Stand-in for the banner library's tap callback. */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
