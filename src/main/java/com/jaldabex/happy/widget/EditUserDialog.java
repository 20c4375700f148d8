/*
 * Edits either the user's nickname or sex, chosen by the flag string. The flag, nick and sex must
 * be set before the dialog is first shown, because onCreate reads them there. A new nickname is
 * first checked with the server using the stored login id and key, and reaches the listener only
 * on a true reply. A changed sex is reported locally without a request.
 */
package com.jaldabex.happy.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;

public class EditUserDialog extends Dialog implements View.OnClickListener {

	private String nick;
	private String sex;
	private String flag;
	private OnOKListener mOKListener;
	private EditText etNick;
	private RadioGroup rgSex;
	/**
	 * Text of the checked radio button, kept current by the change listener that initTitle
	 * installs.
	 */
	private String selectedSex;
	private LinearLayout llNick;
	private LinearLayout llSex;

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public EditUserDialog(Context context, OnOKListener l) {
		super(context);
		mOKListener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_user_info);
		etNick = (EditText) findViewById(R.id.et_nick);
		llNick = (LinearLayout) findViewById(R.id.ll_nick);
		llSex = (LinearLayout) findViewById(R.id.ll_sex);
		rgSex = (RadioGroup) findViewById(R.id.rg_sex);
		initTitle();
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

	}

	/**
	 * With a flag other than "nick" or "sex", no section is shown and saving does nothing.
	 */
	private void initTitle() {
		if ("nick".equals(flag)) {
			llNick.setVisibility(View.VISIBLE);
			etNick.setText(nick);
			setTitle("请输入您的昵称");
		} else if ("sex".equals(flag)) {
			llSex.setVisibility(View.VISIBLE);
			rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton btnRadio = (RadioButton) findViewById(group
							.getCheckedRadioButtonId());
					selectedSex = btnRadio.getText().toString();
					btnRadio.setChecked(true);
				}
			});
			// Any sex other than the two matched strings, including null, preselects the unknown
			// button.
			int id = R.id.rb_sex_unkown;
			if ("男".equals(sex)) {
				id = R.id.rb_sex_man;
			} else if ("女".equals(sex)) {
				id = R.id.rb_sex_girl;
			}
			// The listener is set before this call, so when check changes the checked button it
			// also fills selectedSex.
			rgSex.check(id);
			setTitle("请选择您的性别");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_save:
			callBack();
			break;
		}
	}

	private void callBack() {
		if ("nick".equals(flag)) {
			final String text = etNick.getText().toString();
			// An unchanged nickname closes the dialog without contacting the server or the
			// listener.
			if (text.equals(nick)) {
				dismiss();
			} else {
				final String loginId = LoginUtil.getUid(getContext());
				if (!PubUtil.isEmpty(loginId)) {
					HttpHelper helper = new HttpHelper(getContext());
					helper.setCallBack(new HttpCallBack() {

						@Override
						public void success(String result) {
							// Any reply other than TRUE or FALSE is ignored and leaves the dialog
							// open.
							if (PubUtil.TRUE.equals(result)) {
								mOKListener.getDialogValue(text,
										EditUserDialog.this);
								dismiss();
							} else if(PubUtil.FALSE.equals(result)){
								PubUtil.show(
										EditUserDialog.this.getContext(),
										"该昵称已被占用,请换一个试试！");
							}
						}

						@Override
						public void error(String error) {
							PubUtil.show(EditUserDialog.this.getContext(),
									"服务器错误，请稍后再试！");
						}
					});
					String skey=LoginUtil.getSkey(getContext());
					// 验证昵称是否被占用
					helper.post(ApiUrl.USER_CHK_NICK
							+ "/"+loginId, "nick=" + Uri.encode(text),"skey="+skey);
				} else {
					// Without a login id, the login screen is shown and the dialog stays open.
					LoginUtil.showLogin(getContext());
				}
			}
		} else if ("sex".equals(flag)) {
			// The listener fires only when a current sex was known and the choice differs; with a
			// null sex nothing is reported.
			if(sex!=null&&!sex.equals(selectedSex)){
				mOKListener.getDialogValue(selectedSex, EditUserDialog.this);
			}
			dismiss();
		}
	}

	public static interface OnOKListener {
		public void getDialogValue(String result, EditUserDialog dialog);
	}
}
