/*
 * Holds the shared Universal Image Loader display options used by the app's lists. Each option set
 * comes from one builder. That builder shows the same placeholder while loading, for an empty URI
 * and on failure, and it caches in memory and on disk. The circular avatar variant adds a circle
 * displayer on top.
 */
package com.jaldabex.happy.config;

import android.graphics.Bitmap;

import com.jaldabex.happy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * 图片加载配置（Universal Image Loader）
 */
public class Config {

    // 圆形头像
    public static DisplayImageOptions CIRCLE_IMG_OPTION = options(R.drawable.ic_note)
            .displayer(new CircleBitmapDisplayer()).build();

    // 用户头像
    public static DisplayImageOptions HEADER_IMG_OPTION = options(R.drawable.ic_note).build();

    // 帖子图片
    public static DisplayImageOptions NORMAL_IMG_OPTION = options(R.drawable.unloading).build();

    // 广告图片
    public static DisplayImageOptions ADVER_IMG_OPTION = options(R.drawable.unloading).build();

    // 加载中、无地址、失败时都显示占位图
    private static DisplayImageOptions.Builder options(int art) {
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves bitmap memory.
        // considerExifParams applies the image's rotation tags.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(art)
                .showImageForEmptyUri(art)
                .showImageOnFail(art)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }
}
