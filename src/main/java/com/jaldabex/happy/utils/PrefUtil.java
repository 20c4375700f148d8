/*
 * Reads and writes single values in the app's private preferences file named config. Each write
 * opens an editor and commits synchronously, so the value is on disk when the call returns. The
 * cost is that the calling thread blocks on disk I/O.
 */
package com.jaldabex.happy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类
 */
public class PrefUtil {

    // 配置文件名称
    public static final String PREF_NAME = "config";

    private static SharedPreferences getPref(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        getPref(ctx).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue, Context ctx) {
        return getPref(ctx).getBoolean(key, defValue);
    }

    public static void putString(String key, String value, Context ctx) {
        getPref(ctx).edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue, Context ctx) {
        return getPref(ctx).getString(key, defValue);
    }

    /**
     * 删除一个配置项
     */
    public static void remove(String key, Context ctx) {
        getPref(ctx).edit().remove(key).commit();
    }
}
