/*
 * Runs a feedback form. A submit requires a logged-in uid, checks the contact and suggestion
 * fields against length rules, and posts them as an encoded form to `USER_SUGGEST` with the
 * session `skey`. The outcome is reported by toast, and the screen closes only when the server
 * replies with `PubUtil.SUCCESS`.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.umeng.analytics.MobclickAgent;

public class SuggestActivity extends Activity {

	private EditText etContact = null;
	private EditText etSuggest = null;
	private Button btnSubmit = null;
	
    private TextView tvReturn = null;
    private TextView tvSubmit = null;
    
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	SuggestActivity.this.finish();
        }
    };
    
    /**
     * Shared by the title-bar submit label and the submit button. With no uid, only the login
     * prompt appears and nothing is sent.
     */
    private OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	final String uid = LoginUtil.getUid(SuggestActivity.this);
        	if(PubUtil.isEmpty(uid)) {
        		LoginUtil.showLogin(SuggestActivity.this);
        	}else {
        		final String contact = etContact.getText().toString();
            	final String suggest = etSuggest.getText().toString();
            	// `valArg` returns either "ok" or the exact message to show the user, so the same
            	// string drives both the branch and the toast.
            	String result = valArg(contact,suggest);
            	if("ok".equals(result)) {
            		//提交用户反馈内容
            		HttpHelper helper = new HttpHelper(SuggestActivity.this);
            		helper.setCallBack(new HttpCallBack() {
            			@Override
            			public void success(String result) {
            				// Only a body equal to `PubUtil.SUCCESS` counts as accepted. Any other
            				// reply keeps the form open with its text, so the user can resend.
            				if(PubUtil.SUCCESS.equals(result)) {
            					PubUtil.show(SuggestActivity.this, "提交成功");
            					SuggestActivity.this.finish();
            				}else {
            					PubUtil.show(SuggestActivity.this, "提交失败");
            				}
            			}
            			
            			@Override
            			public void error(String error) {
            				PubUtil.show(SuggestActivity.this, "服务器错误，请稍后再试！");
            			}
            		});
            		// Contact and suggestion are passed through `Uri.encode`, so an '&' or '='
            		// typed by the user cannot split the form fields; uid is inserted as is. The
            		// `skey` goes as a separate third argument to `post`.
            		String args = "uid="+uid+"&contact="+Uri.encode(contact)+"&desc="+Uri.encode(suggest);
            		String skey = LoginUtil.getSkey(SuggestActivity.this);
            		helper.post(ApiUrl.USER_SUGGEST, args, "skey="+skey);
            	}else {
            		PubUtil.show(SuggestActivity.this,result);
            	}
        	}
        }
    };
    
    /**
     * Checks run in order, and the first failure wins. For example, contact "abcd" (length 4)
     * fails the 5-character minimum before the suggestion is looked at. A suggestion passes only
     * with a length from 10 to 200 UTF-16 units; contact has no upper limit.
     */
    private String valArg(String contact, String suggest) {
    	String result;
    	if(PubUtil.isEmpty(contact)) {
    		result = "联系方式不能为空";
    	}else if(contact.length() < 5) {
    		result = "联系方式字数不能小于5个";
    	}else if(PubUtil.isEmpty(suggest)) {
    		result = "建议内容不能为空";
    	}else if(suggest.length() < 10) {
    		result = "建议内容字数不能小于10个字";
    	}else if(suggest.length() > 200) {
    		result = "建议内容字数不能大于200个字";
    	}else {
    		result = "ok";
    	}
    	return result;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		tvReturn = (TextView) findViewById(R.id.tv_return);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        etContact = (EditText) findViewById(R.id.et_contact);
        etSuggest =(EditText) findViewById(R.id.et_suggest);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
		
		tvReturn.setOnClickListener(closeClickListener);
		tvSubmit.setOnClickListener(submitClickListener);
		btnSubmit.setOnClickListener(submitClickListener);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
        // Opens the analytics session for this screen; `onPause` closes it.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
    	super.onPause();
        MobclickAgent.onPause(this);
    }

}
