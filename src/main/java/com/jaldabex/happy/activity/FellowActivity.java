/*
 * Shows the posts of one followed author, whose did and nick arrive in the launching intent, and
 * lets the signed-in user unfollow that author. Posts load page by page into an XListView.
 * loadData requests a page for the current user and author, and its callback feeds DataHandler and
 * moves minTime to the ct of the last post, which the next load-more sends as the cursor. The isOk
 * flag lets only one request run at a time. Unfollowing deletes on the server, then locally, then
 * notifies Transfer.fellowItemAdapter.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.JokeItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.dao.JokeDao;
import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.widget.ConfirmDialog;
import com.jaldabex.happy.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注
 */
public class FellowActivity extends Activity implements XListView.IXListViewListener{
	//控件
	//ListView
	private XListView lvJokes = null;
	//标题
	private TextView tvTitle = null;
	//返回
	private TextView tvReturn = null;
	//取消关注
	private TextView tvCancel = null;

	//adapter
	private JokeItemAdapter jokeAdapter;

	//作者信息
	private String did;
	private String nick;

	//是否可以下载
	private boolean isOk = true;
	//最小下载时间
	private long minTime = 0;

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fellow);

		//信息
		did = getIntent().getStringExtra("did");
		nick = getIntent().getStringExtra("nick");

		//控件
		tvTitle = (TextView)findViewById(R.id.tv_title);
		lvJokes = (XListView)findViewById(R.id.lv_jokes);
		tvReturn = (TextView)findViewById(R.id.tv_return);
		tvCancel = (TextView)findViewById(R.id.tv_cancel);


		//初始化控件
		tvReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvCancel.setOnClickListener(cancelClickListener);

		//初始化ListView
		jokeAdapter = new JokeItemAdapter(this,new ArrayList<Joke>(0),lvJokes);
		lvJokes.setAdapter(jokeAdapter);

		//标题
		tvTitle.setText(nick+"的帖子");

		//初始化ListView
		initListView();

		//加载数据
		isOk = false;
		// isOk is cleared by hand because this first load bypasses onLoadMore; with minTime still
		// 0 the "more" flag takes the first-page branch.
		loadData("more");
	}
	//***************************************************************************************

	/**
	 *  初始化XListView
	 */
	private void initListView(){
		//初始化
		lvJokes.setPullRefreshEnable(true);
		lvJokes.setPullLoadEnable(true);
		lvJokes.setAutoLoadEnable(true);
		//设置监听器
		lvJokes.setXListViewListener(FellowActivity.this);
	}

	/**
	 * 取消关注监听器
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			//确认
			PubUtil.showConfirm(FellowActivity.this, "取消确认","您确定取消关注么?", new ConfirmDialog.OnOKListener() {
				@Override
				public void getDialogValue(String msg,final ConfirmDialog dialog) {
					// The uid is read again when the user confirms; with no signed-in user the
					// login screen is shown instead of a request.
					final String loginId = LoginUtil.getUid(FellowActivity.this);
					if (!PubUtil.isEmpty(loginId)){
						String skey = LoginUtil.getSkey(FellowActivity.this);
						//操作
						HttpHelper httpHelper = new HttpHelper(FellowActivity.this);
						httpHelper.setCallBack(new HttpCallBack(){
							@Override
							public void success(String data) {
								// Only a reply equal to PubUtil.TRUE counts as success; on failure
								// or a server error the dialog stays open so the user can retry.
								if (PubUtil.TRUE.equals(data)){
									//本地删除
									Fellow fellow = new Fellow(loginId,did);
									// The local follow record is removed only after the server
									// confirms, and then the follow list is told which did to
									// drop.
									JokeDao.delFellow(FellowActivity.this, fellow);
									PubUtil.show(FellowActivity.this, "取消关注成功");
									dialog.dismiss();
									//回调关注列表
									if (Transfer.fellowItemAdapter != null)
										Transfer.fellowItemAdapter.callBack(did);
									//结束
									finish();
								}else{
									PubUtil.show(FellowActivity.this, "取消失败,请稍后再试");
								}
							}
							@Override
							public void error(String data) {
								PubUtil.show(FellowActivity.this, "服务器错误,请稍后再试");
							}
						});
						//提交服务器
						httpHelper.post(ApiUrl.FELLOW_DEL,"uid="+loginId+"&did="+did,"skey="+skey);
					}else{
						LoginUtil.showLogin(FellowActivity.this);
					}

				}
			});
		}
	};


	/**
	 * 刷新和初始化的时候处理
	 * @param flag
	 */
	private void loadData(final String flag){	
		//获取用户ID
		String loginId = LoginUtil.getUid(getApplicationContext());
		//判断是否存在
		if (loginId == null){
			// With no signed-in user no request is sent, so the list's loading indicators are
			// stopped and isOk is restored here to allow a later attempt.
			LoginUtil.showLogin(getApplicationContext()); 
			stopLoad();
			isOk = true;
		}else{
			//回调
			HttpHelper httpHelper = new HttpHelper(FellowActivity.this);
			httpHelper.setCallBack(new HttpCallBack(){
				@Override
				public void success(String data) {
					//json
					List<Joke> jokeList = EntityUtil.toJokeList(data);
					//处理
					DataHandler.handle(jokeAdapter,lvJokes,jokeList,FellowActivity.this,flag,minTime);
					//最小时间
					if (jokeList.size() > 0) minTime = jokeList.get(jokeList.size()-1).getCt();
					//停止加载
					stopLoad();
					//控制
					isOk = true;
				}

				@Override
				public void error(String data) {
					PubUtil.show(FellowActivity.this, "加载数据错误");
					//停止加载
					stopLoad();
					//控制
					isOk = true;
				}
			});
			//获取skey
			String skey = LoginUtil.getSkey(getApplicationContext());
			//第一次加载
			if (minTime == 0){
				// minTime 0 takes priority over the flag, so the first load and every refresh
				// (onRefresh resets minTime) request the list without a cursor and turn load-more
				// back on.
				lvJokes.setPullLoadEnable(true);
				httpHelper.get(ApiUrl.LIST_FELLOW_JOKES + "/"+loginId+"/"+did,"skey="+skey);
			}else if ("more".equals(flag)){
				//加载更多数据
				httpHelper.get(ApiUrl.LIST_FELLOW_JOKES + "/"+loginId+"/"+did+"/"+minTime,"skey="+skey);
			}else if ("refresh".equals(flag)){
				//刷新，重新加载
				httpHelper.get(ApiUrl.LIST_FELLOW_JOKES + "/"+loginId+"/"+did,"skey="+skey);
			}
		}
	}


	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		if (isOk){
			//控制并发
			isOk = false;
			// Resetting the cursor makes loadData fetch the newest page again instead of
			// continuing after the last post.
			minTime = 0;
			//加载数据
			loadData("refresh");
		}
	}


	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		if (isOk){
			//控制并发
			isOk = false;
			//加载数据
			loadData("more");
		}
	}

	/**
	 * 停止刷新
	 */
	private void stopLoad(){
		//停止加载
		lvJokes.stopRefresh();
		lvJokes.stopLoadMore();
	}


	//**************************************************************************************************
	//友盟统计
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking follows the lifecycle: it resumes here and pauses in
		// onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
