/*
 * Shows the "all" jokes list in a pull-to-refresh XListView and fills it page by page from
 * ApiUrl.LIST_JOKES. initData builds the list once and starts the first load. onRefresh and
 * onLoadMore are called back by the list and both go through loadData. The isOk flag allows one
 * request at a time, and minTime holds the paging cursor taken from the last item of each page.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.JokeItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.base.BaseMenuPager;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class MenuAllPager extends BaseMenuPager implements XListView.IXListViewListener {
	private JokeItemAdapter jokeAdapter;
	private XListView lvJokes = null;
	/**
	 * False while a request is running; success and error both set it back to true, and refresh or
	 * load-more calls made in between are dropped.
	 */
	private boolean isOk = true;
	private boolean isInit = false;

	/**
	 * A value of 0 means the next request asks for the first page.
	 */
	private long minTime = 0L;
	
	//点击刷新
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			lvJokes.autoRefresh();
		}
	};
	public MenuAllPager(Activity activity) {
		super(activity);
	}
	public String getTitle() {
		return "全部";
	}
	public View initView() {
		return View.inflate(mActivity, R.layout.home_menu_all, null);
	}

	private void initListView() {
		lvJokes.setPullRefreshEnable(true);
		lvJokes.setPullLoadEnable(true);
		lvJokes.setAutoLoadEnable(true);
		lvJokes.setXListViewListener(this);
	}

	public void initData() {
		if (lvJokes == null) {
			lvJokes = (XListView) mRootView.findViewById(R.id.lv_jokes);
			jokeAdapter = new JokeItemAdapter(mActivity, new ArrayList<Joke>(0), lvJokes);
			lvJokes.setAdapter(jokeAdapter);
			TextView tv = (TextView) mRootView.findViewById(R.id.tv_empty);
			tv.setText("暂无数据 点击此处刷新");
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(refreshClickListener);
			lvJokes.setEmptyView(tv);
			initListView();
		}
		if (!isInit) {
			// Marks the pager busy before the first load, so a pull gesture cannot start a second
			// request at the same time.
			isOk = false;
			loadData("more");
			isInit = true;
		}
	}
	//加载数据
	private void loadData(final String flag) {
		HttpHelper helper = new HttpHelper(mActivity);
		helper.setCallBack(new HttpCallBack() {
			public void success(String result) {
				List<Joke> data = EntityUtil.toJokeList(result);
				DataHandler.handle(jokeAdapter, lvJokes, data, mActivity, flag, minTime);
				if (data.size() > 0) {
					// Example: if the last joke's getUt() returns 1500, the next load-more
					// requests LIST_JOKES + "/1500". An empty page leaves the cursor unchanged.
					minTime = data.get(data.size() - 1).getUt();
				}
				stopLoad();
				isOk = true;
			}
			public void error(String error) {
				PubUtil.show(mActivity, "加载数据错误");
				stopLoad();
				isOk = true;
			}
		});
		if (minTime == 0L) {
			// Load-more is switched back on for every first-page request, so an earlier disabling
			// does not carry over.
			lvJokes.setPullLoadEnable(true);
			helper.get(ApiUrl.LIST_JOKES);
		} else {
			if ("more".equals(flag)) {
				helper.get(ApiUrl.LIST_JOKES + "/" + minTime);
			} else if ("refresh".equals(flag)) {
				helper.get(ApiUrl.LIST_JOKES);
			}
		}
	}

	public void onRefresh() {
		if (isOk) {
			isOk = false;
			// Clearing the cursor sends the reload down the first-page branch of loadData.
			minTime = 0L;
			loadData("refresh");
		}
	}
	public void onLoadMore() {
		if (isOk) {
			isOk = false;
			loadData("more");
		}
	}
	//停止加载
	private void stopLoad() {
		lvJokes.stopRefresh();
		lvJokes.stopLoadMore();
	}
}
