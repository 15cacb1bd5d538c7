/*
 * Stand-in for the Qiniu Android SDK 8.x string helper (8.x is not served).
 */
package com.qiniu.android.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
