package com.jaldabex.happy.utils;

import android.graphics.Bitmap;

/**
 * 图片缩放
 */
public class BitmapScale {

    /**
     * 把图片缩放到指定大小
     *
     * @param bitmap 原图
     * @param w      新宽度
     * @param h      新高度
     * @return 缩放后的图片
     */
    public static Bitmap scaleImage(Bitmap bitmap, int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
