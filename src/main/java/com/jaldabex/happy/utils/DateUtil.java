/*
 * Gives today's date as yyyy-MM-dd in the device's default time zone. It builds a new formatter on
 * each call, so no formatter is shared between threads.
 */
package com.jaldabex.happy.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 今天的日期
     *
     * @return yyyy-MM-dd
     */
    public static String getYMD() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return format.format(new Date());
    }
}
