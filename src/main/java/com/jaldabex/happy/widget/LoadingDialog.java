/*
 * Builds a styled loading dialog: the constructor inflates its view and starts the spinner
 * animation before the dialog is shown. The message can be changed later through setText.
 */
package com.jaldabex.happy.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldabex.happy.R;

public class LoadingDialog extends Dialog {
	private Context mContext;
	private LayoutInflater inflater;
	private TextView tvLoading;
	private ImageView ivLoading;
	private String mText;
	
	/**
	 * Works any time after construction, because the constructor assigns tvLoading.
	 */
	public void setText(String text) {
		mText= text;
		tvLoading.setText(mText);
	}
	public LoadingDialog(Context ctx) {
		super(ctx,R.style.LoadingDialog);
		this.mContext = ctx;
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.loading_dialog, null);
		
		ivLoading=(ImageView) v.findViewById(R.id.iv_loading);
		tvLoading=(TextView) v.findViewById(R.id.tv_loading);
		if(mText!=null&&!"".equals(mText)){
			tvLoading.setText(mText);
		}
		// 加载动画
		Animation animate = AnimationUtils.loadAnimation(mContext,
				R.anim.loading_animate);
		
		// 开始动画
		ivLoading.startAnimation(animate);
		// The view was inflated without a parent, so it becomes the dialog's content directly.
		this.setContentView(v);
	}
}
