/*
 * Receives WeChat SDK callbacks and completes login in two chained HTTP requests after a
 * successful authorization with the expected state. First the authorization code is exchanged for
 * an open id and access token, and then those are posted to the app's own login endpoint. A
 * "Login" reply with non-empty uid and skey is saved to preferences, and the registered page, if
 * any, receives the token. The activity finishes once a response is handled, while the requests
 * carry on.
 */
package com.jaldabex.happy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wx_login);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.registerApp("YOUR_WX_APP_ID");
		// Dispatches the launching intent to onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent keeps getIntent in step with the intent just delivered.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 请求回调
	@Override
	public void onReq(BaseReq req) {
		// Requests coming from WeChat are not handled; the activity just closes.
		finish();
	}

	// 响应回调
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Bundle bundle = new Bundle();
			// Copies the generic response through a Bundle to read the auth-specific code and
			// state fields.
			resp.toBundle(bundle);
			SendAuth.Resp sresp = new SendAuth.Resp(bundle);
			// Responses with any other state close without a message.
			if ("wechat_sdk_login".equals(sresp.state)) {
				doWXLogin(sresp.code);
			}
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:// 授权不许可
			PubUtil.show(this, "授权不允许,请联系管理员");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消
			PubUtil.show(this, "您取消了操作");
			break;
		default:
			PubUtil.show(this, "登录失败,请稍后再试");
			break;
		}
		finish();
	}

	public void doWXLogin(String code) {
		HttpHelper helper = new HttpHelper(this);
		helper.setCallBack(new HttpCallBack() {
			@Override
			public void success(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// getString throws JSONException when a key is missing, which the catch below
					// turns into the WeChat error message.
					final String openId = json.getString("openid");
					final String token = json.getString("access_token");
					HttpHelper helper = new HttpHelper(WXEntryActivity.this);
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							try {
								JSONObject json = new JSONObject(result);
								String type = json.getString("type");
								if ("Login".equals(type)) {
									String skey = json.getString("skey");
									String uid = json.getString("uid");
									// A reply without nick throws here as well, so no login data
									// is stored.
									final String nick=json.getString("nick");
									// With an empty skey or uid, nothing is saved and no message
									// appears.
									if (!PubUtil.isEmpty(skey)
											&& !PubUtil.isEmpty(uid)) {
										PrefUtil.putString("uid", uid,
												WXEntryActivity.this);
										PrefUtil.putString("skey", skey,
												WXEntryActivity.this);
										PrefUtil.putString("type", "wx",
												WXEntryActivity.this);
										PrefUtil.putString("nick",
												nick,WXEntryActivity.this);
										PrefUtil.putString("openid",
												openId,WXEntryActivity.this);
										PrefUtil.putBoolean("islogin",
												true,WXEntryActivity.this);
										PubUtil.show(WXEntryActivity.this, "恭喜你登录成功");
										// selfPager may be unset; the token is handed over only
										// when it exists.
										if(Transfer.selfPager!=null){
											Transfer.selfPager.wxLoginCallback(token);	
										}
									}
								} else {
									PubUtil.show(WXEntryActivity.this,
											"登录失败，请稍后再试!");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								PubUtil.show(WXEntryActivity.this, "登录失败，请稍后再试!");
							}
						}

						@Override
						public void error(String error) {
							PubUtil.show(WXEntryActivity.this, "登录错误，请稍后重试!");
						}
					});
					helper.post(ApiUrl.USER_LOGIN,
							"user=" + openId + "&type=wx" + "&token=" + token);
				} catch (JSONException e) {
					e.printStackTrace();
					PubUtil.show(WXEntryActivity.this, "微信登录出错，请稍后重试!");
				}
			}

			@Override
			public void error(String error) {
				PubUtil.show(WXEntryActivity.this, "微信登录出错，请稍后重试!");
			}
		});
		// First step: the authorization code goes with the app id and app secret to the
		// access-token endpoint as a GET query.
		helper.get(ApiUrl.WX_ACC_TOKEN + "?appid="
				+ "YOUR_WX_APP_ID" + "&secret=" + "YOUR_WX_APP_SECRET"
				+ "&code=" + code + "&grant_type=authorization_code");
	}
}
