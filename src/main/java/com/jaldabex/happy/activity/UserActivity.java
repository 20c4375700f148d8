/*
 * Shows another user's profile. It reads the user id and nickname from the launching intent, binds
 * the views, loads the header image, then fetches the profile over HTTP and fills the detail
 * views. Two header buttons let the logged-in user follow this user or add popularity: each checks
 * a local record through JokeDao first, posts to the server otherwise, stores the result locally
 * and redraws both buttons through initFellow. The fans and hot fields start from the server
 * values set in loadUser and are raised by one after successful posts, so the counts update
 * without a reload.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.dao.JokeDao;
import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.entity.Hot;
import com.jaldabex.happy.entity.User;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DateUtil;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class UserActivity extends Activity {
	
	private String uid;
	private String nick;
	private ImageView ivSelf;	
	private TextView tvNick = null;
	private TextView tvTitle = null;
	private TextView tvFellow = null;
	private TextView tvReturn = null;
	
	private TextView tvLevelValue = null;
	private TextView tvSexValue = null;
	private TextView tvTouGaoValue = null;
	private TextView tvFansValue = null;
	private TextView tvWageValue = null;
	private TextView tvHot = null;	
	private TextView tvTieZi = null;
	private TextView tvJing = null;	
	private TextView tvHotText = null;
	private TextView tvFellowText = null;
	private RelativeLayout rlTieZi = null;
	private RelativeLayout rlJing = null;
	
	/**
	 * Follow count shown in tvFellowText; set by loadUser and raised by one after a successful
	 * follow post. It starts at 0, so a follow that succeeds before loadUser returns shows 1.
	 */
	private int fans = 0;
	private int hot = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);		
		// Either extra may be absent; uid then stays null and is concatenated as "null" into the
		// request URLs below.
		uid = this.getIntent().getStringExtra("uid");
		nick = this.getIntent().getStringExtra("nick");
		
		ivSelf = (ImageView) this.findViewById(R.id.iv_self);	
		tvNick = (TextView) findViewById(R.id.tv_nick);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvFellow = (TextView) findViewById(R.id.tv_fellow);
		tvReturn = (TextView) findViewById(R.id.tv_return);
		
		tvHot = (TextView) findViewById(R.id.tv_hot);	
		tvTieZi = (TextView) findViewById(R.id.tv_tiezi);	
		tvJing = (TextView) findViewById(R.id.tv_jing);	
		rlTieZi = (RelativeLayout) findViewById(R.id.rl_tiezi);
		rlJing = (RelativeLayout) findViewById(R.id.rl_jing);
		
		tvLevelValue = (TextView) findViewById(R.id.tv_level_value);
		tvSexValue = (TextView) findViewById(R.id.tv_sex_value);
		tvTouGaoValue = (TextView) findViewById(R.id.tv_tougao_value);
		tvFansValue = (TextView) findViewById(R.id.tv_fans_value);
		tvWageValue = (TextView) findViewById(R.id.tv_wage_value);
		
		tvHotText = (TextView) findViewById(R.id.tv_hot_text);
		tvFellowText = (TextView) findViewById(R.id.tv_fellow_text);
		
		tvReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserActivity.this.finish();
			}
		});
		
		// The listener fields are assigned during construction, so they already exist here; the
		// rows opened by these handlers must be found first.
		rlTieZi.setOnClickListener(tieziClickListener);
		rlJing.setOnClickListener(jingClickListener);
		
		String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + uid;
		ImageLoader.getInstance().displayImage(headerUrl, ivSelf, Config.HEADER_IMG_OPTION);
		tvNick.setText(nick);
		tvTitle.setText(nick);
		
		// initFellow reads only local records, so the buttons are drawn before the network load in
		// loadUser completes.
		initFellow();		
		loadUser();	
	}
	
	/**
	 * Redraws the follow and popularity buttons from the local database. A grey size-20 label
	 * marks an action already done, and a red size-36 "+" with a click listener marks one still
	 * open. Without a login both show "+" so a tap can bring up the login prompt. Popularity is
	 * tracked per calendar day, because existHot is keyed on DateUtil.getYMD(), so that button
	 * returns to "+" on a new day.
	 */
	private void initFellow() {
		String loginId = LoginUtil.getUid(UserActivity.this);
		if(loginId != null) {
			if(JokeDao.existFellow(UserActivity.this, loginId, uid)) {
				tvFellow.setTextColor(0x66888888);
				tvFellow.setTextSize(20);
				tvFellow.setText("已关注");
				// Removing the listener leaves the label inert once the user is followed.
				tvFellow.setOnClickListener(null);
			} else {
				tvFellow.setTextColor(0xffff0000);
				tvFellow.setTextSize(36);
				tvFellow.setText("+");				
				tvFellow.setOnClickListener(fellowClickListener);
			}
			String date = DateUtil.getYMD();
			if(JokeDao.existHot(UserActivity.this, loginId, uid, date)) {
				tvHot.setTextColor(0x66888888);
				tvHot.setTextSize(20);
				tvHot.setText("已加过");	
			} else {
				tvHot.setTextColor(0xffff0000);
				tvHot.setTextSize(36);
				tvHot.setText("+");				
				tvHot.setOnClickListener(hotClickListener);	
			}
		} else {
			tvFellow.setTextColor(0xffff0000);
			tvFellow.setTextSize(36);
			tvFellow.setText("+");				
			tvFellow.setOnClickListener(fellowClickListener);
			
			tvHot.setTextColor(0xffff0000);
			tvHot.setTextSize(36);
			tvHot.setText("+");				
			tvHot.setOnClickListener(hotClickListener);	
		}
	}
	
	/**
	 * Adds popularity at most once per day from this screen. Without a login it opens the login
	 * prompt. If a local record for today exists it only shows a message and redraws the buttons;
	 * otherwise it posts to the server.
	 */
	private View.OnClickListener hotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String loginId = LoginUtil.getUid(UserActivity.this);
			if(loginId == null) {
				LoginUtil.showLogin(UserActivity.this);
			} else {
				final String date = DateUtil.getYMD();
				if(JokeDao.existHot(UserActivity.this, loginId, uid, date)) {
					PubUtil.show(UserActivity.this, "今天已加过人气了");
					JokeDao.addHot(UserActivity.this, new Hot(loginId, uid, date));
					initFellow();	
				} else {
					HttpHelper helper = new HttpHelper(UserActivity.this);
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							// The local record is written for every success callback, even when
							// the reply is not SUCCESS, so the button turns grey and no second
							// post goes out today.
							JokeDao.addHot(UserActivity.this, new Hot(loginId, uid, date));
							initFellow();							
							// Only the exact PubUtil.SUCCESS reply counts as a new vote; for
							// example hot 12 becomes 13 and the label is rewritten with 13.
							if(!PubUtil.SUCCESS.equals(result)) {
								PubUtil.show(UserActivity.this, "今天已加过人气了");
								return;
							}
							PubUtil.show(UserActivity.this, "增加人气成功!");
							hot++;
							tvHotText.setText("人气 " + hot);
						}
						@Override
						public void error(String error) {
							PubUtil.show(UserActivity.this, "增加人气失败,请稍后再试!");
						}
					});
					String skey = LoginUtil.getSkey(UserActivity.this);
					// The logged-in id goes in the path, the target user as wid in the body, and
					// the session key as a separate parameter.
					helper.post(ApiUrl.USER_HOT_ADD + "/" + loginId, "wid=" + uid, "skey=" + skey);
				}
			}
		}
	};
	
	/**
	 * Same pattern as hotClickListener but without a date, because the local follow record is
	 * keyed only on the two ids.
	 */
	private View.OnClickListener fellowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String loginId = LoginUtil.getUid(UserActivity.this);
			if(loginId == null) {
				LoginUtil.showLogin(UserActivity.this);
			} else {
				if(JokeDao.existFellow(UserActivity.this, loginId, uid)) {
					PubUtil.show(UserActivity.this, "关注陈功!");	
					JokeDao.addFellow(UserActivity.this, new Fellow(loginId, uid));
					initFellow();	
				} else {
					HttpHelper helper = new HttpHelper(UserActivity.this);
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							PubUtil.show(UserActivity.this, "关注陈功!");	
							// Stored before the result is checked, so the button greys out even
							// when the reply is not SUCCESS; only the counter depends on the
							// reply.
							JokeDao.addFellow(UserActivity.this, new Fellow(loginId, uid));
							initFellow();														
							if(PubUtil.SUCCESS.equals(result)) {
								fans++;
								tvFellowText.setText("关注 " + fans);
							}
						}
						@Override
						public void error(String error) {
							PubUtil.show(UserActivity.this, "关注失败,请稍后再试!");
						}
					});
					String skey = LoginUtil.getSkey(UserActivity.this);
					helper.post(ApiUrl.FELLOW_ADD, "uid=" + loginId + "&did=" + uid, "skey=" + skey);
				}
			}
		}
	};
	
	/**
	 * Both row listeners open JokeActivity with the same uid and nick; only the type extra,
	 * "tiezi" or "jing", differs.
	 */
	private View.OnClickListener tieziClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserActivity.this, JokeActivity.class);
			intent.putExtra("uid", uid);
			intent.putExtra("nick", nick);
			intent.putExtra("type", "tiezi");
	        startActivity(intent);		
		}
	};
	
	private View.OnClickListener jingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(UserActivity.this, JokeActivity.class);
			intent.putExtra("uid", uid);
			intent.putExtra("nick", nick);
			intent.putExtra("type", "jing");
	        startActivity(intent);		
		}
	};
	
	/**
	 * Fetches the profile once. On success it parses it with EntityUtil.toUser and copies fans and
	 * hot into fields, so later clicks count up from the server values. On error only a message is
	 * shown, and both counters stay 0.
	 */
	private void loadUser() {
		HttpHelper helper = new HttpHelper(UserActivity.this);
		helper.setCallBack(new HttpCallBack() {
			@Override
			public void success(String result) {
				User user = EntityUtil.toUser(result);
				fans = user.getFans();
				hot = user.getHot();
				
				// The level gets a V prefix, e.g. level 3 shows "V3".
				tvLevelValue.setText("V" + user.getLv());
				tvSexValue.setText(user.getStrSex());
				// The post count feeds both this value and the posts row label below.
				tvTouGaoValue.setText("" + user.getGao());
				tvFansValue.setText("" + user.getFans());
				tvWageValue.setText(user.getWage());
				
				tvHotText.setText("人气 " + user.getHot());
				tvTieZi.setText("帖子 " + user.getGao());
				tvJing.setText("精华 " + user.getJing());
				tvFellowText.setText("关注 " + user.getFans()); 
			}
			@Override
			public void error(String error) {
				PubUtil.show(UserActivity.this, "加载数据错误");
			}
		});
		helper.get(ApiUrl.USER_INFO + "/" + uid);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
