/*
 * Feeds the main page's ViewPager with one page per menu pager and takes each page title from that
 * pager. Every pager builds its root view up front, so this adapter only attaches and detaches
 * those same views as pages come and go.
 */
package com.jaldabex.happy.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jaldabex.happy.base.BaseMenuPager;

import java.util.ArrayList;

/**
 * 主页各菜单标签页的ViewPager适配器，标题供TabPageIndicator显示
 */
public class JokeMenuAdapter extends PagerAdapter {
	private ArrayList<BaseMenuPager> mMenuPagers;

	public JokeMenuAdapter(ArrayList<BaseMenuPager> menuPagers) {
		mMenuPagers = menuPagers;
	}

	@Override
	public int getCount() {
		return mMenuPagers.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mMenuPagers.get(position).getTitle();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mMenuPagers.get(position).mRootView;
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view. The pager list still holds it, so the same view is added again
		// when the page comes back.
		container.removeView((View) object);
	}
}
