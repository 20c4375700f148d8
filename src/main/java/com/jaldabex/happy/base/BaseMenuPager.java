/*
 * Base for the home screen's menu sub-pages: the constructor keeps the activity and at once builds
 * mRootView through the subclass's initView, before any subclass field initializers run.
 */
package com.jaldabex.happy.base;

import android.app.Activity;
import android.view.View;

/**
 * 主页各菜单标签页的基类
 *
 */
public abstract class BaseMenuPager {
	public Activity mActivity;
	public View mRootView;
	
	public BaseMenuPager(Activity activity) {
		mActivity = activity;
		mRootView = initView();
	}
	
	/**
	 * 获取标题
	 */
	public abstract String getTitle();

	/**
	 * 初始化布局
	 */
	public abstract View initView();

	/**
	 * 初始化数据
	 */
	public void initData(){
	}
}
