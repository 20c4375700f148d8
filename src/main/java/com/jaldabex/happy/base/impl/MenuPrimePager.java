/*
 * Lists prime items (Prime entities, rendered by PrimeItemAdapter) in a pull-to-refresh XListView,
 * loaded from ApiUrl.LIST_PRIMES. initData wires the list and the empty view once and then fires
 * the first load. The refresh and load-more callbacks both reach loadData. The isOk flag stops a
 * new request from starting while one runs, and minTime records the paging cursor.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.PrimeItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.base.BaseMenuPager;
import com.jaldabex.happy.entity.Prime;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class MenuPrimePager extends BaseMenuPager implements XListView.IXListViewListener {
	private PrimeItemAdapter primeAdapter;
	private XListView lvPrimes = null;
	private boolean isOk = true;
	private boolean isInit = false;

	/**
	 * This cursor is read from getCt() rather than getUt(), unlike the joke pagers.
	 */
	private long minTime = 0L;
	
	//点击刷新
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Triggers the list's own refresh, which ends in onRefresh and so respects the isOk
			// guard.
			lvPrimes.autoRefresh();
		}
	};
	public MenuPrimePager(Activity activity) {
		super(activity);
	}
	public String getTitle() {
		return "精华";
	}
	public View initView() {
		return View.inflate(mActivity, R.layout.home_menu_prime, null);
	}
	private void initListView() {
		lvPrimes.setPullRefreshEnable(true);
		lvPrimes.setPullLoadEnable(true);
		lvPrimes.setAutoLoadEnable(true);
		lvPrimes.setXListViewListener(this);
	}
	public void initData() {
		if (lvPrimes == null) {
			lvPrimes = (XListView) mRootView.findViewById(R.id.lv_primes);
			// The adapter starts with an empty list, so the empty view with its tap-to-refresh
			// text shows until the first page arrives.
			primeAdapter = new PrimeItemAdapter(mActivity, new ArrayList<Prime>(0), lvPrimes);
			lvPrimes.setAdapter(primeAdapter);
			TextView tv = (TextView) mRootView.findViewById(R.id.tv_empty);
			tv.setText("暂无数据 点击此处刷新");
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(refreshClickListener);
			lvPrimes.setEmptyView(tv);
			initListView();
		}
		if (!isInit) {
			// Setting isOk false here blocks pull-to-refresh from racing the initial "more" load.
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
				List<Prime> data = EntityUtil.toPrimeList(result);
				DataHandler.handle(primeAdapter, lvPrimes, data, mActivity, flag, minTime);
				if (data.size() > 0) {
					// Example: if the last prime's getCt() is 3000, the following load-more URL is
					// LIST_PRIMES + "/3000". The cursor is left alone when the page is empty.
					minTime = data.get(data.size() - 1).getCt();
				}
				stopLoad();
				// Reset in both callbacks; otherwise the pager would ignore every later gesture.
				isOk = true;
			}
			public void error(String error) {
				PubUtil.show(mActivity, "加载数据错误");
				stopLoad();
				isOk = true;
			}
		});
		if (minTime == 0L) {
			lvPrimes.setPullLoadEnable(true);
			helper.get(ApiUrl.LIST_PRIMES);
		} else {
			if ("more".equals(flag)) {
				helper.get(ApiUrl.LIST_PRIMES + "/" + minTime);
			} else if ("refresh".equals(flag)) {
				helper.get(ApiUrl.LIST_PRIMES);
			}
		}
	}

	public void onRefresh() {
		if (isOk) {
			isOk = false;
			// Zeroing the cursor means the reload starts again from the first page.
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
		lvPrimes.stopRefresh();
		lvPrimes.stopLoadMore();
	}
}
