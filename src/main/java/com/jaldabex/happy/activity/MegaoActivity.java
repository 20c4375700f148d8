/*
 * Lists the logged-in user's own submissions in a pull-to-refresh list that loads more pages by
 * time. Each loadData call reads the uid and skey from LoginUtil and sends "skey=..." with the
 * request. Without a uid it shows the login screen and stops. minTime holds the ct of the last
 * loaded item as the paging cursor, and a refresh resets it to 0. isOk allows only one request at
 * a time: it is cleared before a load and restored on every exit path.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.MeGaoItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;
import com.jaldabex.happy.widget.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>Title:MegaoActivity</p>
 * <p>Description:我的投稿</p>
 */
public class MegaoActivity extends Activity implements IXListViewListener {

	private XListView lvJokes = null;
	private MeGaoItemAdapter jokeAdapter;
	private TextView tvTitle,tvReturn,tvCancel;
	private String did;
	private boolean isOk = true;
	/**
	 * Creation-time cursor for paging; 0 requests the first page.
	 */
	private long minTime = 0l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_megao);
		did = LoginUtil.getUid(this);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		lvJokes = (XListView) this.findViewById(R.id.lv_jokes);
		
		tvReturn = (TextView)this.findViewById(R.id.tv_return);
		tvCancel = (TextView)this.findViewById(R.id.tv_cancel);
		tvReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MegaoActivity.this.finish();
			}
		});
		
		// The cancel and return buttons both just close the screen.
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MegaoActivity.this.finish();
			}
		});
		jokeAdapter = new MeGaoItemAdapter(this, new ArrayList<Joke>(0), lvJokes);
		lvJokes.setAdapter(jokeAdapter);
		tvTitle.setText("我的投稿");
		initListView();
		// The first load is marked busy directly because it skips onLoadMore; with minTime 0 it
		// fetches the first page.
		isOk = false;
		this.loadData("more");
	}
	
	private void initListView() {
		lvJokes.setPullRefreshEnable(true);
		lvJokes.setPullLoadEnable(true);
		lvJokes.setAutoLoadEnable(true);
		lvJokes.setXListViewListener(this);
	}
	
	private void loadData(final String flag) {
		String skey;
		final String uid = LoginUtil.getUid(this.getApplicationContext());
		// Stopping the list indicators and restoring isOk here keeps the list usable, so a later
		// pull can retry after login.
		if (uid == null) {
			LoginUtil.showLogin(this.getApplicationContext());
			stopLoad();
			isOk = true;
			return;
		} else {
			HttpHelper httpHelper = new HttpHelper(this);
			httpHelper.setCallBack(new HttpCallBack() {
				@Override
				public void success(String result) {
					List<Joke> jokes = EntityUtil.toJokeList(result);
					DataHandler.handle(jokeAdapter, lvJokes, jokes, MegaoActivity.this, flag, minTime);
					// The cursor moves only for a non-empty page, so an empty reply leaves the
					// next load-more on the same query.
					if (jokes.size() > 0) {
						minTime = jokes.get(jokes.size() - 1).getCt();
					}
					
					stopLoad();
					isOk = true;
				}
				
				@Override
				public void error(String error) {
					PubUtil.show(MegaoActivity.this, "加载数据错误");
					stopLoad();
					isOk = true;
				}
			});
			skey = LoginUtil.getSkey(this.getApplicationContext());
			// Example: if the last item had ct 1500, a "more" load requests
			// LIST_SELF_JOKES/uid/1500; with minTime 0 the cursor is left out.
			if (minTime == 0l) {
				lvJokes.setPullLoadEnable(true);
				httpHelper.get(ApiUrl.LIST_SELF_JOKES + "/"+uid, "skey="+skey);
			} else {
				if ("more".equals(flag)) {
					httpHelper.get(ApiUrl.LIST_SELF_JOKES + "/"+uid+"/"+minTime, "skey="+skey);
				} else if ("refresh".equals(flag)) {
					httpHelper.get(ApiUrl.LIST_SELF_JOKES + "/"+uid, "skey="+skey);
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		if (isOk) {// 防止频繁刷新
			isOk = false;
			// Clearing the cursor sends the refresh request to the first page.
			minTime = 0l;
			this.loadData("refresh");
		}
	}

	@Override
	public void onLoadMore() {
		if (isOk) {// 防止频繁刷新
			isOk = false;
			this.loadData("more");
		}
	}
	
	private void stopLoad() {
		lvJokes.stopRefresh();
		lvJokes.stopLoadMore();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics pairs this call with onPause to time visits to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
