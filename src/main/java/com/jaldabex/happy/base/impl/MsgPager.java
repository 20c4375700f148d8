/*
 * Shows the signed-in user's messages in a pull-to-refresh XListView. Unlike the menu pagers, it
 * inflates its own content into flContent and configures the title bar on each initData call. Each
 * request goes to ApiUrl.LIST_MSGS under the user id from LoginUtil and also passes the skey from
 * LoginUtil. With no id stored, loadData shows the login prompt instead of fetching. isOk
 * serialises requests, and minTime is the cursor for paging older messages.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.MsgItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.base.BasePager;
import com.jaldabex.happy.entity.Msg;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class MsgPager extends BasePager implements XListView.IXListViewListener {
	private MsgItemAdapter msgAdapter;
	private XListView lvMsgs = null;
	private boolean isOk = true;
	private boolean isInit = false;

	private long minTime = 0L;
	
	//点击刷新，未登录时先显示登录
	private View.OnClickListener rightClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String loginId = LoginUtil.getUid(mActivity);
			if (loginId == null) {
				LoginUtil.showLogin(mActivity);
			} else {
				lvMsgs.autoRefresh();
			}
		}
	};
	/**
	 * Declared here and filled inside initData, so the content view is inflated and added to
	 * flContent only once.
	 */
	private View mRootView;

	public MsgPager(Activity activity) {
		super(activity);
	}
	private void initListView() {
		lvMsgs.setPullRefreshEnable(true);
		lvMsgs.setPullLoadEnable(true);
		lvMsgs.setAutoLoadEnable(true);
		lvMsgs.setXListViewListener(this);
	}
	public void initData() {
		// The title and right-menu setup run on every call, not just the first, so they are
		// reapplied whenever the page is shown.
		tvTitle.setText("我的消息");
		showRightMenu(true);
		setRightMenuText("刷新");
		setRightMenuClick(rightClickListener);
		
		if (mRootView == null) {
			mRootView = View.inflate(mActivity, R.layout.msg_pager, null);
			flContent.addView(mRootView);
		}
		
		if (lvMsgs == null) {
			lvMsgs = (XListView) mRootView.findViewById(R.id.lv_msgs);
			msgAdapter = new MsgItemAdapter(mActivity, new ArrayList<Msg>(0), lvMsgs);
			lvMsgs.setAdapter(msgAdapter);
			TextView tv = (TextView) mRootView.findViewById(R.id.tv_empty);
			tv.setText("暂无数据");
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(rightClickListener);
			lvMsgs.setEmptyView(tv);
			initListView();
		}
		if (!isInit) {
			isOk = false;
			loadData("more");
			// isInit stays false while no user is signed in, so each later initData call tries the
			// first load again, for example after logging in.
			isInit = LoginUtil.getUid(mActivity) != null;
		}
	}
	//加载数据
	private void loadData(final String flag) {
		HttpHelper helper = new HttpHelper(mActivity);
		helper.setCallBack(new HttpCallBack() {
			public void success(String result) {
				List<Msg> data = EntityUtil.toMsgList(result);
				DataHandler.handle(msgAdapter, lvMsgs, data, mActivity, flag, minTime);
				if (data.size() > 0) {
					// Example: if the last message's getCt() returns 4000, the next "more" URL is
					// LIST_MSGS + "/" + loginId + "/4000".
					minTime = data.get(data.size() - 1).getCt();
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
		String loginId = LoginUtil.getUid(mActivity);
		String skey = LoginUtil.getSkey(mActivity);
		// Without a user id no request is sent, so the spinners are stopped and isOk is reset
		// here; the pager would otherwise stay busy for good.
		if (loginId == null) {
			LoginUtil.showLogin(mActivity);
			stopLoad();
			isOk = true;
		} else if (minTime == 0L) {
			lvMsgs.setPullLoadEnable(true);
			// The skey string goes to helper.get as a separate second argument rather than in the
			// path.
			helper.get(ApiUrl.LIST_MSGS + "/" + loginId, "skey=" + skey);
		} else {
			if ("more".equals(flag)) {
				helper.get(ApiUrl.LIST_MSGS + "/" + loginId + "/" + minTime, "skey=" + skey);
			} else if ("refresh".equals(flag)) {
				helper.get(ApiUrl.LIST_MSGS + "/" + loginId, "skey=" + skey);
			}
		}
	}

	public void onRefresh() {
		if (isOk) {
			isOk = false;
			// Clearing the cursor restarts paging from the newest page for this user.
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
		lvMsgs.stopRefresh();
		lvMsgs.stopLoadMore();
	}
}
