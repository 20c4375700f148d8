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
    public static DisplayImageOptions CIRCLE_IMG_OPTION = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_note)
            .showImageForEmptyUri(R.drawable.ic_note)
            .showImageOnFail(R.drawable.ic_note)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new CircleBitmapDisplayer())
            .build();

    // 用户头像
    public static DisplayImageOptions HEADER_IMG_OPTION = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_note)
            .showImageForEmptyUri(R.drawable.ic_note)
            .showImageOnFail(R.drawable.ic_note)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    // 帖子图片
    public static DisplayImageOptions NORMAL_IMG_OPTION = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.unloading)
            .showImageForEmptyUri(R.drawable.unloading)
            .showImageOnFail(R.drawable.unloading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    // 广告图片
    public static DisplayImageOptions ADVER_IMG_OPTION = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.unloading)
            .showImageForEmptyUri(R.drawable.unloading)
            .showImageOnFail(R.drawable.unloading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
}
