/*
 * Lets the user sign in with QQ or WeChat. Both SDK clients are kept in static fields, so they are
 * created on the first onCreate and shared by later instances. For QQ, the SDK login result comes
 * back through onActivityResult into qqLoginListener. That listener posts the openid and access
 * token to the login API. When the reply carries a skey and uid, it saves the session in
 * preferences, hands the token to Transfer.selfPager and closes. For WeChat, the activity only
 * sends an auth request and then closes at once.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class AuthActivity extends Activity {

	//微信
	public static IWXAPI mWxApi;
	//QQ
	public static Tencent mTencent;

	//控件
	private ImageView ivQQLogin=null;
	private ImageView ivWXLogin=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		setTitle("点击选择登录方式");

		//绑定控件
		ivQQLogin = (ImageView)findViewById(R.id.btn_qq_login);
		ivQQLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onQQLoginClick();
			}
		});
		ivWXLogin = (ImageView)findViewById(R.id.btn_wx_login);
		ivWXLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onWXLoginClick();
			}
		});

		// The client is created only while the static field is still null, so one instance serves
		// every later AuthActivity.
		if (mTencent == null){
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		//微信
		if (mWxApi == null){
			// The WeChat API object is registered with the same app id right after it is created,
			// before any sendReq call.
			mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
			mWxApi.registerApp("YOUR_WX_APP_ID");
		}

	}

	/**
	 * QQ登录
	 */
	private void onQQLoginClick(){
		// While the QQ session is still valid the click does nothing; login is started only for an
		// invalid session.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", qqLoginListener);
		}
	}

	/**
	 * 微信登录
	 */
	private void onWXLoginClick(){
		//判断微信客户端是否安装
		if (mWxApi.isWXAppInstalled()) {
			//判断客户端版本
			if (mWxApi.isWXAppSupportAPI()){
				//发送微信登录
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_login";
				mWxApi.sendReq(req);
				// The activity closes right after sending the request, so it never receives the
				// WeChat reply itself.
				finish();
			}else{
				PubUtil.show(this,"微信版本过低,请先更新微信!");
			}		
		}else{
			PubUtil.show(this,"请先安装微信应用");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//QQ登录请求码
		if (requestCode == 11101 ||
				requestCode == 10102){
			// Only these two request codes are handed to the Tencent SDK, which parses the result
			// and calls qqLoginListener; every result still reaches super.
			Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * QQ登录回调
	 */
	IUiListener qqLoginListener = new BaseUiListener(){
		@Override
		protected void doComplete(JSONObject values) {		
			try {
				if (values != null && values.length() > 0){
					// getString throws a JSONException when openid or access_token is missing,
					// which lands in the outer catch and shows the login-failed toast.
					String openId = values.getString("openid");
					final String token = values.getString("access_token");
					if (openId != null && !"".equals(openId)){
						//登录
						HttpHelper httpHelper = new HttpHelper(AuthActivity.this);
						httpHelper.setCallBack(new HttpCallBack(){
							@Override
							public void success(String data) {
								try {
									JSONObject json = new JSONObject(data);
									//json
									String resType = json.getString("type");
									// Any reply type other than Login is shown as a server error,
									// while a Login reply with an empty skey or uid shows nothing
									// and leaves the activity open.
									if ("Login".equals(resType)){
										String skey = json.getString("skey");
										String uid = json.getString("uid");
										String nick = json.getString("nick");
										if (!PubUtil.isEmpty(skey) && !PubUtil.isEmpty(uid)){
											PrefUtil.putString("uid",uid,AuthActivity.this);
											PrefUtil.putString("skey",skey,AuthActivity.this);
											PrefUtil.putString("type","qq",AuthActivity.this);
											PrefUtil.putString("nick", nick,AuthActivity.this);
											PrefUtil.putString("openid",openId,AuthActivity.this);
											PrefUtil.putBoolean("islogin",true,AuthActivity.this);
											PubUtil.show(AuthActivity.this,"恭喜你登录成功");
											//处理登录回调
											if (Transfer.selfPager != null){
												// The token is passed on only when another screen
												// has registered itself in Transfer.selfPager.
												Transfer.selfPager.qqLoginCallback(token);
											}
											//结束
											finish();
										}
									}else{
										PubUtil.show(AuthActivity.this,"服务器错误，请稍后再试!");
									}
								} catch (Exception e) {
									e.printStackTrace();
									PubUtil.show(AuthActivity.this,"服务器错误,请稍后再试!");
								}
							}
							@Override
							public void error(String data) {
								PubUtil.show(AuthActivity.this,"服务器错误,请稍后再试!");
							}
						});
						//发送
						httpHelper.post(ApiUrl.USER_LOGIN,"user="+openId+
									"&type=qq&token="+token);
					}
				}
			} catch (Exception e) {
				PubUtil.show(AuthActivity.this,"登录失败，请稍后再试!");
				e.printStackTrace();
			}
		}
	};
	/**
	 * 回调接口
	 */
	private class BaseUiListener implements IUiListener{
		@Override
		public void onComplete(Object response) {
			if (null == response) {
				PubUtil.showResultDialog(AuthActivity.this, "返回为空", "登录失败");
				return;
			}
			// A non-null response is cast to JSONObject; an empty object is reported in a dialog
			// like a null response and never reaches doComplete.
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				PubUtil.showResultDialog(AuthActivity.this, "返回为空", "登录失败");
				return;
			}
			//走登陆参数获取流程
			doComplete((JSONObject)response);
		}
		/**
		 * Empty hook; qqLoginListener overrides it to run the server login with the parsed values.
		 */
		protected void doComplete(JSONObject values) {
			
		}
		@Override
		public void onError(UiError e) {
			PubUtil.toastMessage(AuthActivity.this,"QQ服务器错误,请稍后再试!");
			// Both error and cancel close any dialog left open through PubUtil after showing the
			// toast.
			PubUtil.dismissDialog();
		}
		@Override
		public void onCancel() {
			PubUtil.toastMessage(AuthActivity.this,"您取消了登陆");
			PubUtil.dismissDialog();
		}
	}

}
