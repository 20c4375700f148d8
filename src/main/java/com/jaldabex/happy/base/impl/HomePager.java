/*
 * Home tab that hosts four menu sub-pages in an inner ViewPager with a tab indicator. The
 * sub-pages, layout and listener are created only on the first initData; later calls just re-run
 * the first sub-page's initData. Selecting a page on the indicator goes through
 * setCurrentMenuPager, which calls that sub-page's initData, so sub-pages load only when shown.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.JokeMenuAdapter;
import com.jaldabex.happy.base.BaseMenuPager;
import com.jaldabex.happy.base.BasePager;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 标签页"主页"实现类
 *
 */
public class HomePager extends BasePager {

	// 设置每个标题的名字
	private List<String> mDatas = Arrays.asList("全部", "图片", "文本", "精华");
	private TabPageIndicator mIndicator;
	// 各菜单页面
	private ArrayList<BaseMenuPager> mMenuPagers;
	private ViewPager mViewPager;
	// 主页布局
	private View mHomeView;
	// 当前页面
	private int current = 0;

	public HomePager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		// 设置标题
		tvTitle.setText(R.string.app_name);
		// 隐藏右侧菜单按钮
		showRightMenu(false);

		// mHomeView doubles as the built-once flag; without this check each visit would add
		// another home layout into flContent.
		if (mHomeView == null) {
			// 加载页签数据
			mMenuPagers = new ArrayList<BaseMenuPager>();
			// 将各个标签页对应的view缓存起来
			mMenuPagers.add(new MenuAllPager(mActivity));
			mMenuPagers.add(new MenuImagePager(mActivity));
			mMenuPagers.add(new MenuTextPager(mActivity));
			mMenuPagers.add(new MenuPrimePager(mActivity));
			// 将首页的根布局加载到FrameLayout
			mHomeView = View.inflate(mActivity, R.layout.home_pager, null);
			flContent.addView(mHomeView);

			mIndicator = (TabPageIndicator) mHomeView.findViewById(R.id.indicator);
			mViewPager = (ViewPager) mHomeView.findViewById(R.id.vp_home);
			// 加载ViewPage各个页面
			mViewPager.setAdapter(new JokeMenuAdapter(mMenuPagers));
			// 实现ViewPagerIndicator和ViewPager之间的切换
			mIndicator.setViewPager(mViewPager);
			// 当viewpagerindicator页面改变的时候，初始化对应的菜单页面
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					setCurrentMenuPager(position);
					System.out.println("page selected :" + position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					System.out.println("page onPageScrolled :" + position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}

		// 默认首页是第一个被选中的
		setCurrentMenuPager(0);
	}

	/**
	 * 根据位置获取对应的菜单详情页面
	 */
	private void setCurrentMenuPager(int pos) {
		current = pos;
		// pos must be within 0..3, since it comes from the ViewPager or the literal 0, and
		// mMenuPagers must already exist, which the first initData ensures.
		BaseMenuPager pager = mMenuPagers.get(pos);
		pager.initData();
	}
}
