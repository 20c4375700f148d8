/*
 * Runs the screen for submitting a text joke. The user can paste clipboard text into the editor or
 * clear it, and sending posts the text to `USER_JOKE_ADD` with uid, nick, type "1" and shot "none"
 * under the session `skey`. Listeners also exist for picking an image from another app and for
 * launching the camera, each with its own request code. `onCreate` wires the text controls and
 * points both send controls at the same listener.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.umeng.analytics.MobclickAgent;

public class TextGaoActivity extends Activity {

	/**
	 * Request code for the `ACTION_GET_CONTENT` image pick, used to tell its result apart from the
	 * camera's `CODE_IMG_CAMERA`.
	 */
	private final static int CODE_PICK_IMAGE = 1;
	
	private TextView tvTakePhoto;
	private TextView tvImgImport;
	private TextView tvImgRemove;
	private TextView tvTxtRemove;
	private TextView tvTxtPaste;
	
	private Button btnSubmit;
	
	private ImageView ivSend;
	private TextView tvReturn;
	
	private EditText etContent;
	
	private ImageView ivContent;
	
	private String filePath;
	
	private final static int CODE_IMG_RESULT = 200;
	private final static int CODE_IMG_CAMERA = 300;
	
	private OnClickListener importClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();  
			intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent,TextGaoActivity.CODE_PICK_IMAGE);
		}
	};
	
	private OnClickListener removeTextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			etContent.setText("");
		}
	};
	
	private OnClickListener removeImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears only the shown bitmap; `etContent` and any stored path are left unchanged.
			ivContent.setImageBitmap(null);
		}
	};
	
	private OnClickListener returnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextGaoActivity.this.finish();
		}
	};
	
	//从相机选择图片
	private OnClickListener takeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The camera is started only when `PubUtil` reports an SD card; otherwise a toast asks
			// the user to insert one.
			if (PubUtil.hasSDCard()) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, TextGaoActivity.CODE_IMG_CAMERA);
			} else {
				PubUtil.show(TextGaoActivity.this, "请插入SD卡");
			}
		}
	};
	
	//粘贴内容
	private OnClickListener txtPasteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the first item of the primary clip is read, and it is added at the end of the
			// editor, not at the cursor. A null or empty text is ignored.
			if (clipboardManager.hasPrimaryClip()) {
				// the clip may hold no text, e.g. only a URI or an intent
				CharSequence clipText = clipboardManager.getPrimaryClip().getItemAt(0)
						.getText();
				String data = clipText == null ? null : clipText.toString();
				if (data != null && !"".equals(data)) {
					etContent.append(data);
				}
			}

		}
	};
	
	//投稿
	private OnClickListener sendJokeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String uid = LoginUtil.getUid(TextGaoActivity.this);
			// A null uid opens the login prompt instead of sending.
			if(uid == null) {
				LoginUtil.showLogin(TextGaoActivity.this);
			}else {
				String skey = LoginUtil.getSkey(TextGaoActivity.this);
				String nick = LoginUtil.getNick(TextGaoActivity.this);
				HttpHelper helper = new HttpHelper(TextGaoActivity.this);
				
				// Fixed values for a text-only post: no screenshot ("none") and type "1".
				String shot = "none";
				String content;
				String type;
				
				if(!PubUtil.isEmpty(etContent.getText().toString())) {
					content = etContent.getText().toString();
					type = "1";
					
					// Nick and content are URI-encoded so user text cannot break the form fields;
					// uid, type and shot are inserted raw.
					String args = "uid="+uid+"&nick="+Uri.encode(nick)+"&type="+type+"&shot="+shot+"&info="+Uri.encode(content);
					
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							// Only a body equal to `PubUtil.SUCCESS` closes the screen. Any other
							// reply, or a transport error, shows the same failure toast and keeps
							// the text for a retry.
							if(PubUtil.SUCCESS.equals(result)) {
								PubUtil.show(TextGaoActivity.this, "发表成功,请等待后台审核!");
								TextGaoActivity.this.finish();
							}else {
								PubUtil.show(TextGaoActivity.this, "发表失败,请稍后再试!");
							}
						}
						@Override
						public void error(String error) {
							PubUtil.show(TextGaoActivity.this, "发表失败,请稍后再试!");
						}
					});
					// The `skey` goes separately from the form body, as in the feedback screen.
					helper.post(ApiUrl.USER_JOKE_ADD, args,"skey="+skey);
				}else {
					// Content that `PubUtil.isEmpty` rejects is never sent; only this toast
					// appears.
					PubUtil.show(TextGaoActivity.this, "发布内容不能为空");
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_gao);
		// Only the text controls and send controls are wired here. The send icon and the submit
		// button share `sendJokeListener`, so either one triggers the same post.
		etContent = (EditText) this.findViewById(R.id.et_content);
		tvTxtRemove = (TextView) this.findViewById(R.id.tv_del_text);
		tvTxtRemove.setOnClickListener(removeTextListener);
		tvTxtPaste = (TextView) this.findViewById(R.id.tv_txt_paste);
		tvTxtPaste.setOnClickListener(txtPasteListener);
		tvReturn = (TextView) findViewById(R.id.tv_return);
		tvReturn.setOnClickListener(returnClickListener);
		ivSend = (ImageView) findViewById(R.id.btn_send);
		ivSend.setOnClickListener(sendJokeListener);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(sendJokeListener);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
        // Starts the analytics session; `onPause` ends it.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
    	super.onPause();
        MobclickAgent.onPause(this);
    }
}
