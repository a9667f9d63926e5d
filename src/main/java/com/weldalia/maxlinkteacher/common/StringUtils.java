/*
 * Null-or-empty check; a whitespace-only string such as " " counts as non-empty.
 */
package com.weldalia.maxlinkteacher.common;

/**
 * 字符串工具类
 */
public class StringUtils {

    /** null或""时为true */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
