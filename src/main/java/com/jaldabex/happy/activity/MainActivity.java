/*
 * Opens the main screen. A first-time user is sent to the guide screen instead. Otherwise the
 * tabbed main fragment is placed into the layout and the feed advertisements are fetched in the
 * background. The ad list is stored in the static Transfer.cadvers field, where other screens can
 * read it. The MobclickAgent analytics calls are paired with the resume and pause lifecycle so
 * each visible session is counted.
 */
package com.jaldabex.happy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.base.impl.MainFragment;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.Transfer;
import com.umeng.analytics.MobclickAgent;

/**
 * 主页面：第一次启动先显示引导页，之后显示主页的五个标签
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The is_guide flag defaults to false, so a fresh install goes to the guide screen. The
		// finish and return stop this activity before any layout is set or any request is made.
		if (!PrefUtil.getBoolean("is_guide", false, this)) {
			startActivity(new Intent(this, GuideActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_main, new MainFragment()).commit();
		loadCadvers();
	}

	/**
	 * 加载信息流中的广告
	 */
	private void loadCadvers() {
		HttpHelper helper = new HttpHelper(this);
		helper.setCallBack(new HttpCallBack() {
			@Override
			public void success(String result) {
				// Replaces the whole shared list. A bad or error reply becomes an empty list
				// rather than null, because toCadverList always returns a new list.
				Transfer.cadvers = EntityUtil.toCadverList(result);
			}

			@Override
			public void error(String error) {
			}
		});
		helper.get(ApiUrl.LIST_USER_CADVER);
	}

	//友盟统计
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
