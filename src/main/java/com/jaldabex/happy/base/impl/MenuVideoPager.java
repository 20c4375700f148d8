/*
 * Video tab page: it supplies a title and inflates its layout, but loads no data.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.view.View;

import com.jaldabex.happy.R;
import com.jaldabex.happy.base.BaseMenuPager;

public class MenuVideoPager extends BaseMenuPager {
	
	public MenuVideoPager(Activity activity) {
		super(activity);
	}
	
	public String getTitle() {
		return "视频";
	}
	
	public View initView() {
		return View.inflate(mActivity, R.layout.home_menu_video, null);
	}
	
	/**
	 * Intentionally empty; no list or request is set up for this page.
	 */
	public void initData() {
		
	}
	
}
