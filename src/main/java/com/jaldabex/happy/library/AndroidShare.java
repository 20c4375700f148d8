package com.jaldabex.happy.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.PubUtil;

/**
 * 分享笑话: 用系统的分享(选择其他应用)发送标题, 描述和链接, 并把分享告诉服务器(分享数+1)
 */
public class AndroidShare {

	/** 分享成功(服务器已计数)回调接口 **/
	public interface ShareBack {
		/**
		 * Called only when the server answers the share report with PubUtil.SUCCESS.
		 */
		public void callback(String jid);
	}

	private Context mContext;
	private String url;
	private String jid;
	private String title;
	private String desc;
	private ShareBack shareBack;

	/**
	 * @param context
	 * @param url
	 *            分享的链接
	 */
	public AndroidShare(Context context, String url) {
		this.mContext = context;
		this.url = url;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setShareBack(ShareBack shareBack) {
		this.shareBack = shareBack;
	}

	public void show() {
		// A null title becomes "", so neither the extras nor the text carry the word "null".
		String title = this.title == null ? "" : this.title;
		StringBuilder text = new StringBuilder(title);
		// desc is left out when it is empty or equal to the title, so the message does not repeat
		// it.
		if (desc != null && desc.length() > 0 && !desc.equals(title)) {
			text.append("\n").append(desc);
		}
		if (url != null) {
			text.append("\n").append(url);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		Intent chooser = Intent.createChooser(intent, "分享到");
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK or
		// startActivity throws.
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			mContext.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			PubUtil.show(mContext, "没有可以分享的应用");
			return;
		}
		// startActivity returns once the chooser opens, so the share is reported even if the user
		// then cancels it.
		report();
	}

	/**
	 * 告诉服务器分享了此笑话, 成功后回调(分享数+1)
	 */
	private void report() {
		// Without a jid nothing is reported and shareBack never fires.
		if (jid == null) {
			return;
		}
		HttpHelper helper = new HttpHelper(mContext);
		helper.setCallBack(new HttpCallBack() {
			@Override
			public void success(String result) {
				// Any other answer, and every error, is dropped silently.
				if (PubUtil.SUCCESS.equals(result) && shareBack != null) {
					shareBack.callback(jid);
				}
			}

			@Override
			public void error(String error) {
			}
		});
		helper.post(ApiUrl.USER_JOKE_SHARE, "jid=" + jid);
	}
}
