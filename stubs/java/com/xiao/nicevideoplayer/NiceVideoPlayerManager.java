package com.xiao.nicevideoplayer;

/**
 * Stand-in for the video player library's manager: keeps the player that started last.
 */
public class NiceVideoPlayerManager {
    private static NiceVideoPlayerManager sInstance;

    private NiceVideoPlayer mCurrent;

    private NiceVideoPlayerManager() {
    }

    public static synchronized NiceVideoPlayerManager instance() {
        if (sInstance == null) {
            sInstance = new NiceVideoPlayerManager();
        }
        return sInstance;
    }

    /** 换成新的当前播放器，释放之前的 */
    void setCurrentNiceVideoPlayer(NiceVideoPlayer player) {
        if (mCurrent != player) {
            releaseNiceVideoPlayer();
            mCurrent = player;
        }
    }

    /** 当前播放器全屏时退出全屏并返回 true */
    public boolean onBackPressd() {
        // Only full screen is undone here; the library's manager also leaves its tiny-window mode.
        if (mCurrent != null && mCurrent.isFullScreen()) {
            mCurrent.exitFullScreen();
            return true;
        }
        return false;
    }

    public void releaseNiceVideoPlayer() {
        if (mCurrent != null) {
            mCurrent.release();
            mCurrent = null;
        }
    }
}
