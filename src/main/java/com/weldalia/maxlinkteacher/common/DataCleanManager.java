/*
 * Measures and empties three cache locations: the internal cache, the external cache and
 * CACHE_PATH. Both public methods recurse over the same list, summing bytes or deleting entries.
 */
package com.weldalia.maxlinkteacher.common;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小统计与清理: 内部缓存目录, 外部缓存目录, CACHE_PATH
 */
public class DataCleanManager {

    /** 缓存总大小, 如"0K", "512KB", "1.5MB" */
    public static String getTotalCacheSize(Context context) {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += getFolderSize(dir);
        }
        return getFormatSize(size);
    }

    /** 清空缓存目录的内容, 目录本身保留 */
    public static void clearAllCache(Context context) {
        for (File dir : cacheDirs(context)) {
            deleteContents(dir);
        }
    }

    private static File[] cacheDirs(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; the helpers
        // treat a null directory as empty.
        return new File[]{context.getCacheDir(), context.getExternalCacheDir(), new File(GlobalConstant.CACHE_PATH)};
    }

    private static long getFolderSize(File dir) {
        // listFiles gives null for missing or unreadable paths and for plain files, so those add
        // nothing here.
        File[] files = dir == null ? null : dir.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Emptying a subdirectory first lets delete succeed, since a non-empty directory
                // cannot be deleted; for a plain file the recursive call finds nothing.
                deleteContents(file);
                file.delete();
            }
        }
    }

    /** 不足1KB为"0K", 否则KB/MB/GB, 最多两位小数 */
    private static String getFormatSize(long size) {
        double value = size / 1024.0;
        if (value < 1) {
            return "0K";
        }
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // E.g. 1,572,864 bytes gives 1536.0 KB, then 1.5 MB, so the result is "1.5MB"; 2048 bytes
        // gives 2.00, which is stripped to "2KB". Sizes past 1024 GB stay in GB.
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + units[unit];
    }
}
