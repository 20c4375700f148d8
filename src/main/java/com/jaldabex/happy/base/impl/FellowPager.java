/*
 * Shows jokes from the users the logged-in user follows, with the same load cycle as the collect
 * tab: initData builds the list once and loads until a user is logged in, and pull or scroll
 * gestures go through loadData, which uses the minTime cursor to choose a first-page or next-page
 * request. isOk blocks overlapping requests and is restored on success, on error and when nobody
 * is logged in. Unlike the collect tab, a tap on the empty hint always refreshes, and the cursor
 * comes from the parsed list.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.JokeItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.base.BasePager;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签页"关注"实现类
 *
 */
public class FellowPager extends BasePager implements XListView.IXListViewListener {

	private XListView lvJokes = null;
	private JokeItemAdapter jokeAdapter;
	/**
	 * Hides the inherited mRootView and holds only the fellow layout placed into flContent.
	 */
	private View mRootView;
	// 是否可请求新数据
	private boolean isOk = true;
	// 是否初始化过
	private boolean isInit = false;
	// 最下一条微笑生成时间
	private long minTime = 0;

	public FellowPager(Activity activity) {
		super(activity);
	}

	public String getTitle() {
		return "关注";
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		lvJokes.setPullRefreshEnable(true);
		lvJokes.setPullLoadEnable(true);
		lvJokes.setAutoLoadEnable(true);
		lvJokes.setXListViewListener(this);
	}

	@Override
	public void initData() {
		// 设置标题
		tvTitle.setText("我的关注");
		showRightMenu(false);

		if (mRootView == null) {
			// 将帧布局加载到FrameLayout中
			mRootView = View.inflate(mActivity, R.layout.fellow_pager, null);
			flContent.addView(mRootView);
		}

		if (lvJokes == null) {
			// 初始化ListView
			lvJokes = (XListView) mRootView.findViewById(R.id.lv_jokes);
			// 创建Adapter
			jokeAdapter = new JokeItemAdapter(mActivity, new ArrayList<Joke>(0), lvJokes);
			// 设置Adapter
			lvJokes.setAdapter(jokeAdapter);
			TextView tv = (TextView) mRootView.findViewById(R.id.tv_empty);
			tv.setText("暂无数据 点击此处刷新");
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(refreshClickListener);
			lvJokes.setEmptyView(tv);
			// 设置ListView属性
			initListView();
		}

		if (!isInit) {
			// 加载数据
			isOk = false;
			loadData("more");
			// This runs right after the request starts, so a logged-out user leaves it false and
			// coming back to this tab retries the load.
			isInit = LoginUtil.getUid(mActivity) != null;
		}
	}

	/**
	 * 空数据提示点击事件：刷新列表
	 */
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			lvJokes.autoRefresh();
		}
	};

	/**
	 * 读取网络数据，初始化界面
	 * 
	 * @param flag
	 *            "more" 加载更多，"refresh" 下拉刷新
	 */
	private void loadData(final String flag) {
		HttpHelper helper = new HttpHelper(mActivity);
		helper.setCallBack(new HttpCallBack() {

			@Override
			public void success(String result) {
				// 填充Adapter数据
				List<Joke> data = EntityUtil.toJokeList(result);
				DataHandler.handle(jokeAdapter, lvJokes, data, mActivity, flag, minTime);
				if (data.size() > 0) {
					// The cursor is the ct of the page's last item. Example: if that item has ct
					// T, the next load-more requests LIST_FELLOW_JOKES/<uid>/T; an empty page
					// leaves the cursor as it was.
					minTime = data.get(data.size()-1).getCt();
				}
				// 停止刷新加载
				stopLoad();
				isOk = true;
			}

			@Override
			public void error(String error) {
				PubUtil.show(mActivity, "加载数据错误");
				stopLoad();
				isOk = true;
			}
		});

		// 获取用户信息
		String loginId = LoginUtil.getUid(mActivity);
		String skey = LoginUtil.getSkey(mActivity);

		if (PubUtil.isEmpty(loginId)) {
			// 登录用户为空 显示登录界面
			LoginUtil.showLogin(mActivity);
			stopLoad();
			isOk = true;
		} else {
			// 请求数据
			if (minTime == 0) {
				// 第一次加载或者第一条为空
				lvJokes.setPullLoadEnable(true);
				helper.get(ApiUrl.LIST_FELLOW_JOKES + "/" + loginId, "skey=" + skey);
			} else if ("more".equals(flag)) {
				// 加载更多
				helper.get(ApiUrl.LIST_FELLOW_JOKES + "/" + loginId + "/" + minTime, "skey=" + skey);
			} else if ("refresh".equals(flag)) {
				// 下拉刷新
				helper.get(ApiUrl.LIST_FELLOW_JOKES + "/" + loginId, "skey=" + skey);
			}
		}
	}

	@Override
	public void onRefresh() {
		// 防止重复请求数据
		if (isOk) {
			// Cleared before the call so that a second pull during the request is ignored until a
			// callback restores the flag.
			isOk = false;
			minTime = 0;
			// 刷新数据
			loadData("refresh");
		}
	}

	@Override
	public void onLoadMore() {
		// 防止重复请求数据
		if (isOk) {
			isOk = false;
			loadData("more");
		}
	}

	/**
	 * 停止下拉刷新和加载动作
	 */
	private void stopLoad() {
		// 停止刷新
		lvJokes.stopRefresh();
		// 停止加载
		lvJokes.stopLoadMore();
	}
}
