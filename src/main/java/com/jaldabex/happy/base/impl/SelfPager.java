/*
 * Builds a personal-center page inside a pager host. initData inflates the self_pager layout once,
 * and initLoginView then shows either a profile panel or a login prompt, depending on whether
 * LoginUtil returns a uid. For a logged-in user, loadUserInfo fetches the profile through
 * HttpHelper, fills the stat fields and stores the nick in preferences, and refresh then reloads
 * the avatar. Before opening the login, setup or edit screens, the pager puts itself in the static
 * Transfer.selfPager. reloadView, refresh and the two login callbacks set that field back to null.
 */
package com.jaldabex.happy.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.activity.JokeActivity;
import com.jaldabex.happy.activity.MegaoActivity;
import com.jaldabex.happy.activity.SelfActivity;
import com.jaldabex.happy.activity.SetupActivity;
import com.jaldabex.happy.activity.SuggestActivity;
import com.jaldabex.happy.activity.UserActivity;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.base.BasePager;
import com.jaldabex.happy.callback.InitUserCallBack;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.entity.User;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class SelfPager extends BasePager {

	/**
	 * Root of the inflated self_pager layout. It stays null until initData first runs, and every
	 * view lookup in this class goes through it.
	 */
	private View mSelfView;
	private RelativeLayout rlZone, rlSetUp, rlSuggest, rlTouGao;
	private TextView tvNick, tvHot, tvLevelValue, tvSex, tvFansValue, tvWage, tvTouGaoValue, tvJingValue, tvEdit;
	private LinearLayout llTouGao, llJing;
	private ImageView ivSelf;
	/**
	 * Profile last parsed by loadUserInfo. It stays null until that request succeeds, and while it
	 * is null the posts and essence listeners do nothing.
	 */
	private User user = null;

	public SelfPager(Activity activity) {
		super(activity);
	}

	/**
	 * Redraws the login state, then clears the reference left in Transfer.selfPager by the login,
	 * setup or edit listeners.
	 */
	public void reloadView() {
		initLoginView();
		Transfer.selfPager = null;
	}

	/**
	 * Requires mSelfView to be inflated already. It runs many times (refresh menu, reloadView,
	 * login callbacks), and each run looks the views up again and reattaches listeners. That is
	 * how the page moves from the login prompt to the profile once a uid exists.
	 */
	void initLoginView() {
		View unLogView = mSelfView.findViewById(R.id.rl_unlogin);
		View loginView = mSelfView.findViewById(R.id.rl_login);
		View info1View = mSelfView.findViewById(R.id.rl_info1);
		String loginId = LoginUtil.getUid(mActivity);
		if (loginId != null) {
			unLogView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			info1View.setVisibility(View.VISIBLE);
			ivSelf = (ImageView) mSelfView.findViewById(R.id.iv_self);
			tvNick = (TextView) mSelfView.findViewById(R.id.tv_nick);
			tvHot = (TextView) mSelfView.findViewById(R.id.tv_hot);
			tvLevelValue = (TextView) mSelfView.findViewById(R.id.tv_level_value);
			tvSex = (TextView) mSelfView.findViewById(R.id.tv_sex);
			tvFansValue = (TextView) mSelfView.findViewById(R.id.tv_fans_value);
			tvWage = (TextView) mSelfView.findViewById(R.id.tv_wage);
			tvTouGaoValue = (TextView) mSelfView.findViewById(R.id.tv_tougao_value);
			tvJingValue = (TextView) mSelfView.findViewById(R.id.tv_jing_value);
			tvNick.setText(LoginUtil.getNick(mActivity));
			tvEdit = (TextView) mSelfView.findViewById(R.id.tv_edit);
			ivSelf.setOnClickListener(editClickListener);
			tvEdit.setOnClickListener(editClickListener);
			// Must run after the field lookups above, because its success callback writes to
			// tvNick, tvHot and the other stat fields.
			loadUserInfo();
			// The avatar address is PRE_USER_HEADER/uid plus a t parameter from PubUtil.getRandom.
			// Whenever that value changes, the image loader sees a new URL and fetches the avatar
			// again.
			String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + loginId + "?t=" + PubUtil.getRandom(mActivity);
			ImageLoader.getInstance().displayImage(headerUrl, ivSelf, Config.CIRCLE_IMG_OPTION);
		} else {
			loginView.setVisibility(View.GONE);
			info1View.setVisibility(View.GONE);
			unLogView.setVisibility(View.VISIBLE);
			unLogView.setOnClickListener(loginClickListener);
		}
		// These rows are bound whether or not a user is logged in. Each listener decides for
		// itself what a tap does without a login.
		rlZone = (RelativeLayout) mSelfView.findViewById(R.id.rl_zone);
		rlZone.setOnClickListener(zoneClickListener);
		rlSetUp = (RelativeLayout) mSelfView.findViewById(R.id.rl_setup);
		rlSetUp.setOnClickListener(setUpClickListener);
		rlSuggest = (RelativeLayout) mSelfView.findViewById(R.id.rl_suggest);
		rlSuggest.setOnClickListener(suggestClickListener);
		llTouGao = (LinearLayout) mSelfView.findViewById(R.id.ll_tougao);
		llJing = (LinearLayout) mSelfView.findViewById(R.id.ll_jing);
		llTouGao.setOnClickListener(gaoClickListener);
		llJing.setOnClickListener(jingClickListener);
	}

	/**
	 * Shows the login screen and leaves this pager in Transfer.selfPager, so the reference is
	 * present until reloadView, refresh or a login callback clears it.
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LoginUtil.showLogin(mActivity);
			Transfer.selfPager = SelfPager.this;
		}
	};

	/**
	 * Opens UserActivity with the current uid and nick. A null or empty uid shows the login screen
	 * instead.
	 */
	private View.OnClickListener zoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String loginId = LoginUtil.getUid(mActivity);
			if (!PubUtil.isEmpty(loginId)) {
				String nick = LoginUtil.getNick(mActivity);
				Intent intent = new Intent(mActivity, UserActivity.class);
				intent.putExtra("uid", loginId);
				intent.putExtra("nick", nick);
				mActivity.startActivity(intent);
			} else {
				LoginUtil.showLogin(mActivity);
			}
		}
	};

	/**
	 * 设置按钮点击事件
	 */
	private View.OnClickListener setUpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String loginId = LoginUtil.getUid(mActivity);
			if (!PubUtil.isEmpty(loginId)) {
				Transfer.selfPager = SelfPager.this;
				Intent intent = new Intent(mActivity, SetupActivity.class);
				intent.putExtra("uid", loginId);
				mActivity.startActivity(intent);
			} else {
				LoginUtil.showLogin(mActivity);
			}
		}
	};

	/**
	 * 建议按钮点击事件
	 */
	private View.OnClickListener suggestClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String loginId = LoginUtil.getUid(mActivity);
			if (!PubUtil.isEmpty(loginId)) {
				mActivity.startActivity(new Intent(mActivity, SuggestActivity.class));
			} else {
				LoginUtil.showLogin(mActivity);
			}
		}
	};

	/**
	 * Handler for the title bar's right menu, attached in initSelfView. When a uid exists, it
	 * rebuilds the page through initLoginView, which also refetches the profile.
	 */
	private View.OnClickListener rightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String loginId = LoginUtil.getUid(mActivity);
			if (loginId == null) {
				LoginUtil.showLogin(mActivity);
			} else {
				initLoginView();
				PubUtil.show(mActivity, "刷新中...");
			}
		}
	};

	/**
	 * 编辑按钮点击事件
	 */
	private View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No login check is needed here, because ivSelf and tvEdit get this listener only in
			// the logged-in branch of initLoginView.
			Transfer.selfPager = SelfPager.this;
			mActivity.startActivity(new Intent(mActivity, SelfActivity.class));
		}
	};

	/**
	 * 稿件点击事件
	 */
	private View.OnClickListener gaoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// user is set only by a successful loadUserInfo, so taps before the profile arrives,
			// or after that request failed, are ignored. This listener differs from the essence
			// one only in its type extra.
			if (user != null) {
				Intent intent = new Intent(mActivity, JokeActivity.class);
				intent.putExtra("uid", user.getId());
				intent.putExtra("nick", user.getNick());
				intent.putExtra("type", "tiezi");
				mActivity.startActivity(intent);
			}
		}
	};
	/**
	 * 精华点击事件
	 */
	private View.OnClickListener jingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (user != null) {
				Intent intent = new Intent(mActivity, JokeActivity.class);
				intent.putExtra("uid", user.getId());
				intent.putExtra("nick", user.getNick());
				intent.putExtra("type", "jing");
				mActivity.startActivity(intent);
			}
		}
	};

	/**
	 * 投稿页面入口
	 */
	private void initListItem() {
		// Bound once from initSelfView rather than in initLoginView. Its listener reads the uid at
		// click time, so it stays correct after login changes.
		rlTouGao = (RelativeLayout) mSelfView.findViewById(R.id.rl_tougao);
		rlTouGao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginId = LoginUtil.getUid(mActivity);
				if (!PubUtil.isEmpty(loginId)) {
					mActivity.startActivity(new Intent(mActivity, MegaoActivity.class));
				} else {
					LoginUtil.showLogin(mActivity);
				}
			}
		});
	}

	/**
	 * Order matters. The layout must be inflated before initLoginView and initListItem look up
	 * views in it, and it is added to flContent only after its listeners are set.
	 */
	private void initSelfView() {

		showRightMenu(true);
		setRightMenuText("刷新");
		setRightMenuClick(rightClickListener);
		mSelfView = View.inflate(mActivity, R.layout.self_pager, null);
		initLoginView();
		initListItem();
		flContent.addView(mSelfView);
		tvTitle.setText("个人中心");
	}

	/**
	 * Requests USER_INFO/uid and parses the reply with EntityUtil.toUser. Numbers are turned into
	 * text with + "" before being shown. It then calls refresh to reload the avatar. An error only
	 * shows a message and leaves user unchanged.
	 */
	public void loadUserInfo() {
		String loginId = LoginUtil.getUid(mActivity);
		if (loginId != null) {
			HttpHelper helper = new HttpHelper(mActivity);
			helper.setCallBack(new HttpCallBack() {
				@Override
				public void success(String result) {
					user = EntityUtil.toUser(result);
					tvNick.setText(user.getNick());
					tvHot.setText("人气 : " + user.getHot());
					tvLevelValue.setText(user.getLv() + "");
					tvSex.setText("性别 : " + user.getStrSex());
					tvFansValue.setText(user.getFans() + "");
					tvWage.setText("窝龄 : " + user.getWage());
					tvTouGaoValue.setText(user.getGao() + "");
					tvJingValue.setText(user.getJing() + "");
					// The qq and wx callbacks read this key to decide whether a profile still has
					// to be built from the provider's data.
					PrefUtil.putString("nick", user.getNick(), mActivity);
					refresh();
				}

				@Override
				public void error(String error) {
					PubUtil.show(mActivity, "加载个人信息出错，请返回重试");
				}
			});
			helper.get(ApiUrl.USER_INFO + "/" + loginId, "");
		}
	}

	/**
	 * Uses HEADER_IMG_OPTION, not the CIRCLE_IMG_OPTION used in initLoginView. It clears
	 * Transfer.selfPager whether or not a user is logged in.
	 */
	public void refresh() {
		String loginId = LoginUtil.getUid(mActivity);
		if (loginId != null) {
			String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + loginId + "?t=" + PubUtil.getRandom(mActivity);
			ImageLoader.getInstance().displayImage(headerUrl, ivSelf, Config.HEADER_IMG_OPTION);
		}
		Transfer.selfPager = null;
	}

	@Override
	public void initData() {
		// Prevents inflating and adding a second copy of the layout when initData is called again.
		if (mSelfView == null) {
			initSelfView();
		}
	}

	// qq登录完毕回调
	public void qqLoginCallback(String qqToken) {
		// The 未设置 default makes a missing nick key behave the same as a nick that was never set.
		// Either way, the provider profile is requested.
		String nick = PrefUtil.getString("nick", "未设置", mActivity);
		String openId = PrefUtil.getString("openid", "", mActivity);
		if (PubUtil.isEmpty(nick) || "未设置".equals(nick)) {
			HttpHelper qqHelper = new HttpHelper(mActivity);
			qqHelper.setCallBack(new HttpCallBack() {
				@Override
				public void success(String result) {
					try {
						// If any of the five keys below is missing, getString throws a
						// JSONException. That lands in the catch block, skips autoSetInfo and
						// leaves Transfer.selfPager set.
						JSONObject info = new JSONObject(result);
						String qqNick = info.getString("nickname");
						String qqSex = info.getString("gender");
						String qqProv = info.getString("province");
						String qqCity = info.getString("city");
						String qqHeader = info.getString("figureurl_qq_2");
						// snick keeps the provider's nickname apart from nick, which loadUserInfo
						// overwrites with the server's value.
						PrefUtil.putString("snick", qqNick, mActivity);
						User user = new User();
						user.setNick(qqNick);
						// Gender text 男 becomes 1, 女 becomes 0 and anything else becomes 2. The wx
						// callback produces the same three codes.
						user.setSex("男".equals(qqSex) ? 1 : "女".equals(qqSex) ? 0 : 2);
						// Home is stored as province and city joined by a hyphen, for example "P"
						// and "C" give "P-C".
						user.setHome(qqProv + "-" + qqCity);
						LoginUtil.autoSetInfo(mActivity, user, qqHeader, new InitUserCallBack() {

							@Override
							public void success(User user, String headerImage) {
								// autoSetInfo succeeded, so the page redraws and loadUserInfo
								// fetches the newly created profile.
								initLoginView();
								Transfer.selfPager = null;
							}

							@Override
							public void error(String msg) {
								PubUtil.show(mActivity, msg);
								Transfer.selfPager = null;
							}

						});

					} catch (Exception e) {
						PubUtil.show(mActivity, "更新个人信息出错");
					}
				}

				@Override
				public void error(String error) {
					PubUtil.show(mActivity, "获取个人信息出错");
				}
			});
			qqHelper.get(ApiUrl.QQ_USER_INFO + "?access_token=" + qqToken
					+ "&oauth_consumer_key=YOUR_QQ_APP_ID&openid=" + openId);
		} else {
			// A nick already exists, so no provider request is made; the pager just drops the
			// handoff and redraws.
			Transfer.selfPager = null;
			initLoginView();
		}
	}
	// 微信登录完毕回调
	public void wxLoginCallback(String wxToken) {
		String nick = PrefUtil.getString("nick", "未设置", mActivity);
		String openId = PrefUtil.getString("openid", "", mActivity);
		if (PubUtil.isEmpty(nick) || "未设置".equals(nick)) {
			HttpHelper wxHelper = new HttpHelper(mActivity);
			wxHelper.setCallBack(new HttpCallBack() {
				@Override
				public void success(String result) {
					try {
						JSONObject info = new JSONObject(result);
						String wxNick = info.getString("nickname");
						String wxSex = info.getString("sex");
						String wxProv = info.getString("province");
						String wxCity = info.getString("city");
						String wxHeader = info.getString("headimgurl");
						PrefUtil.putString("snick", wxNick, mActivity);
						User user = new User();
						user.setNick(wxNick);
						// 微信返回的性别为数字：1 男，2 女
						user.setSex("1".equals(wxSex) ? 1 : "2".equals(wxSex) ? 0 : 2);
						user.setHome(wxProv + "-" + wxCity);
						LoginUtil.autoSetInfo(mActivity, user, wxHeader, new InitUserCallBack() {

							@Override
							public void success(User user, String headerImage) {
								initLoginView();
								Transfer.selfPager = null;
							}

							@Override
							public void error(String msg) {
								PubUtil.show(mActivity, msg);
								Transfer.selfPager = null;
							}

						});

					} catch (Exception e) {
						PubUtil.show(mActivity, "更新个人信息出错");
					}
				}

				@Override
				public void error(String error) {
					PubUtil.show(mActivity, "获取个人信息出错");
				}
			});
			// The token and openid are concatenated into the query string exactly as stored,
			// without URL encoding.
			wxHelper.get(ApiUrl.WX_USER_INFO + "?access_token=" + wxToken + "&openid=" + openId);
		} else {
			// Clearing the handoff before initLoginView matches the qq callback's else branch.
			Transfer.selfPager = null;
			initLoginView();
		}
	}

}
