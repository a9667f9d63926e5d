/*
 * Builds the app's folders under the external storage root; the root is read once, when this class
 * is first loaded, so every path below shares it.
 */
package com.weldalia.maxlinkteacher.common;

import android.os.Environment;

/**
 * 全局常量: App在外部存储上的目录, 均以"/"结尾
 */
public class GlobalConstant {
    private static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/maxlink_teacher/";

    /** 缓存目录 */
    public static final String CACHE_PATH = APP_PATH + "cache/";
    /** 下载目录 */
    public static final String DOWNLOAD_PATH = APP_PATH + "download/";
    /** 临时文件目录 */
    public static final String TEMP_PATH = APP_PATH + "temp/";
}
