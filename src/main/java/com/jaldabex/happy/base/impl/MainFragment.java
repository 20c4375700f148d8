/*
 * Main content fragment: five tab pages sit in a ViewPager, and a bottom RadioGroup picks the one
 * shown. Each radio button moves the ViewPager to a fixed index and then calls that page's
 * initData, so pages load only when picked; the upload button instead checks login and nickname
 * and opens the upload screen without changing the page. The page objects live as long as the
 * fragment, while MainAdapter only attaches and detaches their root views.
 */
package com.jaldabex.happy.base.impl;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.jaldabex.happy.R;
import com.jaldabex.happy.base.BaseFragment;
import com.jaldabex.happy.base.BasePager;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;

import java.util.ArrayList;

/**
 * 正文内容页面实现类，包括主页、关注、收藏、消息、个人信息
 */
public class MainFragment extends BaseFragment {

	private RadioGroup rgGroup;
	private ViewPager mViewPager;
	private ArrayList<BasePager> mPagers;

	@Override
	public View initView() {
		View view = View.inflate(getActivity(), R.layout.fragment_main, null);
		mViewPager = (ViewPager) view.findViewById(R.id.vp_content);
		rgGroup = (RadioGroup) view.findViewById(R.id.rg_group);
		return view;
	}

	@Override
	public void initData() {
		// Insertion order fixes the indices 0 to 4 used by the radio listener below; reordering
		// here without changing the switch would open the wrong page.
		mPagers = new ArrayList<BasePager>(5);
		// 主页内容的实例化
		mPagers.add(new HomePager(mActivity));
		mPagers.add(new FellowPager(mActivity));
		mPagers.add(new CollectPager(mActivity));
		mPagers.add(new MsgPager(mActivity));
		mPagers.add(new SelfPager(mActivity));

		// 设置主页内容的ViewPager 第一次加载的时候，第一个页面显示
		mViewPager.setAdapter(new MainAdapter());

		// 给RadioGroup添加选择状态改变的事件
		rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_home: // 首页
					// false switches without animation; initData runs on every selection, so each
					// page must cope with repeated calls, as the shown pagers do with their null
					// checks.
					mViewPager.setCurrentItem(0, false);
					mPagers.get(0).initData();
					break;
				case R.id.rb_fellow: // 关注
					mViewPager.setCurrentItem(1, false);
					mPagers.get(1).initData();
					break;
				case R.id.rb_new: // 上传微笑
					// Checking id 0 re-enters this listener and falls through to default, so the
					// ViewPager keeps its current page.
					rgGroup.check(0); // 不改变当前页面
					initTouGao();
					break;
				case R.id.rb_collect: // 收藏
					mViewPager.setCurrentItem(2, false);
					mPagers.get(2).initData();
					break;
				case R.id.rb_msg: // 消息页
					mViewPager.setCurrentItem(3, false);
					mPagers.get(3).initData();
					break;
				case R.id.rb_self: // 个人信息页
					mViewPager.setCurrentItem(4, false);
					mPagers.get(4).initData();
					break;
				default:
					break;
				}
			}
		});

		// 这是为了防止第一页没有加载数据，是必须的操作
		mPagers.get(0).initData();
	}
	
	/**
	 * 初始化投稿页面
	 */
	private void initTouGao() {
		// 获取用户信息
		String loginId = LoginUtil.getUid(mActivity);
		if (loginId == null) {
			// 登录用户为空 显示登录界面
			LoginUtil.showLogin(mActivity);
		} else {
			String nick = LoginUtil.getNick(mActivity);
			// A blank nickname or the placeholder "未设置" both block uploading.
			if(PubUtil.isEmpty(nick) || "未设置".equals(nick)) {
				PubUtil.show(mActivity, "您尚未设置昵称，请到个人信息里设置昵称");
			} else {
				// 显示投稿页面
				PubUtil.showTouGao(mActivity);
			}
		}
	}

	/**
	 * 内容页面的ViewPager的适配器
	 */
	class MainAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPagers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BasePager pager = mPagers.get(position);
			// Adds the pager's inherited root view and returns that same view as the key, which is
			// why isViewFromObject compares by identity.
			container.addView(pager.mRootView);
			return pager.mRootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is detached; the pager stays in mPagers, so instantiateItem can add
			// its view again later.
			container.removeView((View) object);
		}

	}
}
