/*
 * Runs once when the process starts, before any activity, so the xUtils network layer and the
 * shared ImageLoader singleton are ready for every screen.
 */
package com.jaldabex.happy;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.xutils.x;

/**
 * 应用入口：任何页面打开之前初始化网络(xUtils)和图片加载(ImageLoader)
 */
public class HappyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
