/*
 * Renders the notification list, one row per Msg, showing the sender's nickname, the message text,
 * the send time and the sender's avatar. Recycled row views are reused through a ViewHolder stored
 * in the view tag, so the findViewById lookups run once per inflated row. Avatars load
 * asynchronously through ImageLoader using the header image options from Config.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.entity.Msg;
import com.jaldabex.happy.widget.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 消息列表：谁赞了、收藏了你的帖子，谁关注了你
 */
public class MsgItemAdapter extends EBaseAdapter<Msg> {

	/**
	 * SimpleDateFormat is not thread-safe. One shared instance works here only because getView
	 * runs on the UI thread.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

	public MsgItemAdapter(Context context, List<Msg> datas, XListView listView) {
		super(context, datas);
	}

	@Override
	public View createView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the root layout params from the item XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.lv_msg_item, null);
			holder = new ViewHolder();
			holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header);
			holder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Msg msg = getData(position);
		holder.tvNick.setText(msg.getNick());
		holder.tvContent.setText(msg.getInfo());
		// ct is read as milliseconds since the epoch and printed in the device's default time
		// zone.
		holder.tvDate.setText(format.format(new Date(msg.getCt())));
		// The avatar URL is the header prefix plus a slash plus the sender id. Each sender's
		// avatar is therefore cached under its own address.
		ImageLoader.getInstance().displayImage(ApiUrl.PRE_USER_HEADER + "/" + msg.getFid(), holder.ivHeader,
				Config.HEADER_IMG_OPTION);
		return convertView;
	}

	static class ViewHolder {
		ImageView ivHeader = null;
		TextView tvNick = null;
		TextView tvContent = null;
		TextView tvDate = null;
	}
}
