/*
 * Presents an update prompt from the dlg_update layout, with a default or passed-in title and
 * content applied in onCreate. Cancel dismisses the dialog, and confirm passes "confirm" and the
 * dialog to the listener without dismissing it.
 */
package com.jaldabex.happy.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

	/** 确认对话框回调接口 **/
	public interface OnOKListener {
		public void getDialogValue(String result, UpdateDialog dialog);
	}

	private TextView tvContent;
	private String title = "操作确认";
	private String content = "你确认执行此操作么？";
	private OnOKListener mOKListener;

	/**
	 * 
	 * @param context
	 * @param l
	 *            确认对话框回调监听
	 */
	public UpdateDialog(Context context, OnOKListener l) {
		super(context);
		this.mOKListener = l;
	}

	/**
	 * The given title and content are stored for onCreate to apply; nothing can change them
	 * afterwards.
	 */
	public UpdateDialog(Context context, String title, String content,
			OnOKListener l) {
		super(context);
		this.title = title;
		this.content = content;
		this.mOKListener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_update);
		tvContent = (TextView) findViewById(R.id.tv_content);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		setTitle(title);
		tvContent.setText(content);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Leaves the dialog open; dismissing it after confirmation falls to the listener,
			// which must be non-null.
			mOKListener.getDialogValue("confirm", this);
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
}
