/*
 * Shows one user's posts, or only their "jing" posts when the type extra equals "jing", in a
 * pull-to-refresh list that loads more pages by time. uid, nick and type come from the launching
 * intent. loadData picks the URL and hands the parsed jokes and the flag to DataHandler.handle.
 * minTime holds the ut of the last item and is appended as a cursor for "more" loads; a refresh
 * resets it to 0. isOk is cleared before each load and set again in both callbacks, so a second
 * pull is ignored while a request is running.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.JokeItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;
import com.jaldabex.happy.widget.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>Title:JokeActivity</p>
 * <p>Description:个人帖子，个人主页</p>
 */
public class JokeActivity extends Activity implements IXListViewListener {

	private XListView lvJokes = null;
	private JokeItemAdapter jokeAdapter;
	private String uid,nick,type;
	private TextView tvTitle = null,tvReturn = null;
	/**
	 * True when no request is running; onRefresh and onLoadMore do nothing while it is false.
	 */
	private boolean isOk = true;
	/**
	 * Time cursor taken from the last loaded item; 0 means no page has been loaded, so the next
	 * request fetches the first page.
	 */
	private long minTime = 0l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_joke);
		uid = this.getIntent().getStringExtra("uid");
		nick = this.getIntent().getStringExtra("nick");
		type = this.getIntent().getStringExtra("type");
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		lvJokes = (XListView) this.findViewById(R.id.lv_jokes);
		tvReturn = (TextView) this.findViewById(R.id.tv_return);
		tvReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JokeActivity.this.finish();
			}
		});
		jokeAdapter = new JokeItemAdapter(this, new ArrayList<Joke>(0), lvJokes);
		TextView view = (TextView)this.findViewById(R.id.tv_empty);
		view.setText("暂无数据");
		view.setVisibility(View.VISIBLE);
		// The list shows "暂无数据" when empty, and tapping that text calls lvJokes.autoRefresh.
		lvJokes.setEmptyView(view);
		view.setOnClickListener(refreshClickListener);
		lvJokes.setAdapter(jokeAdapter);
		if ("jing".equals(type)) {
			tvTitle.setText(nick + " 精华");
		} else {
			tvTitle.setText(nick + " 帖子");
		}
		initListView();
		// The first load is marked busy by hand because it bypasses onLoadMore; with minTime 0,
		// the "more" flag still fetches the first page.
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
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.setCallBack(new HttpCallBack() {
			@Override
			public void success(String result) {
				List<Joke> jokes = EntityUtil.toJokeList(result);
				DataHandler.handle(jokeAdapter, lvJokes, jokes, JokeActivity.this, flag, minTime);
				// The cursor only moves when the page has items; after an empty page, the next
				// load-more repeats the same query.
				if (jokes.size() > 0) {
					minTime = jokes.get(jokes.size() - 1).getUt();
				}
				stopLoad();
				isOk = true;
			}
			
			@Override
			public void error(String error) {
				PubUtil.show(JokeActivity.this, "加载数据错误");
				stopLoad();
				isOk = true;
			}
		});
		// Example: if the last item loaded had ut 1500, a "more" load requests
		// LIST_USER_JOKES/uid/1500. A request with minTime 0 omits the cursor whatever the flag
		// is.
		if (minTime == 0l) {
			lvJokes.setPullLoadEnable(true);
			if ("jing".equals(type)) {
				httpHelper.get(ApiUrl.LIST_JING_JOKES + "/"+uid);
			} else {
				httpHelper.get(ApiUrl.LIST_USER_JOKES + "/"+uid);
			}
		} else {
			if ("more".equals(flag)) {
				if ("jing".equals(type)) {
					httpHelper.get(ApiUrl.LIST_JING_JOKES + "/"+uid+"/"+minTime);
				} else {
					httpHelper.get(ApiUrl.LIST_USER_JOKES + "/"+uid+"/"+minTime);
				}
			} else if ("refresh".equals(flag)) {
				if ("jing".equals(type)) {
					httpHelper.get(ApiUrl.LIST_JING_JOKES + "/"+uid);
				} else {
					httpHelper.get(ApiUrl.LIST_USER_JOKES + "/"+uid);
				}
			}
		}
	}
	
	private OnClickListener refreshClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			 lvJokes.autoRefresh();
		}
	};
	
	@Override
	public void onRefresh() {
		if (isOk) {// 防止频繁刷新
			isOk = false;
			// Resetting the cursor makes loadData take the first-page branch.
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
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
