/*
 * Base for the main page's tab pages. The constructor inflates a shared layout that has a title
 * bar, a right-hand button and an empty content frame. Subclasses fill flContent and load their
 * data in initData. The constructor does not call initData, so the owner must call it after
 * construction.
 */
package com.jaldabex.happy.base;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaldabex.happy.R;

/**
 * 主页下各标签页的基类：标题栏（右侧按钮）加内容FrameLayout
 *
 */
public class BasePager {
	public Activity mActivity;
	public View mRootView;
	// 标题
	public TextView tvTitle;
	// 右侧菜单按钮
	public Button btnMenu;
	// 内容
	public FrameLayout flContent;

	public BasePager(Activity activity) {
		mActivity = activity;
		// initView runs inside the constructor, so an override runs before any subclass field
		// initializers.
		mRootView = initView();
	}

	/**
	 * 初始化布局
	 */
	public View initView() {
		View view = View.inflate(mActivity, R.layout.base_pager, null);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		btnMenu = (Button) view.findViewById(R.id.btn_menu);
		flContent = (FrameLayout) view.findViewById(R.id.fl_content);
		return view;
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
	}

	/**
	 * 显示或隐藏右侧菜单按钮
	 */
	public void showRightMenu(boolean show) {
		// Uses GONE rather than INVISIBLE, so the title bar takes back the button's space.
		btnMenu.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setRightMenuText(String text) {
		btnMenu.setText(text);
	}

	public void setRightMenuClick(View.OnClickListener listener) {
		btnMenu.setOnClickListener(listener);
	}
}
