/*
 * Thin wrappers over private SharedPreferences files opened by name.
 */
package com.weldalia.maxlinkteacher.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 */
public class SpUtil {

    public static SharedPreferences getSharePerference(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** 取值, 不存在时返回"" */
    public static String getString(SharedPreferences sp, String key) {
        return sp.getString(key, "");
    }

    public static void setStringSharedPerference(SharedPreferences sp, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // caller gets no result or error back.
        sp.edit().putString(key, value).apply();
    }

    /** 清空该文件的所有值 */
    public static void clearSP(Context context, String name) {
        // Clears every key in the named file, not only the keys set through this class.
        getSharePerference(context, name).edit().clear().apply();
    }
}
