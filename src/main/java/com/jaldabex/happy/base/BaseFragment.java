package com.jaldabex.happy.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment的基类
 *
 */
public abstract class BaseFragment extends Fragment {
	public Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is only set here, so it is null before onCreate; it keeps the activity the
		// fragment was attached to at creation.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData runs after the host activity's onCreate has finished and after initView, so it
		// can use both the views and the activity.
		initData();
	}

	/**
	 * 初始化布局
	 */
	public abstract View initView();

	/**
	 * 初始化数据
	 */
	public void initData() {
	}
}
