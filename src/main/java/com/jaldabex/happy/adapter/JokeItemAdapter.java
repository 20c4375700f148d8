/*
 * Binds a list of Joke entries to rows of the lv_joke_item layout. Each row shows the author, text
 * or image/GIF content, like, share and comment counts, collect and follow state, and an ad slot
 * on every 19th row. The click listeners are fields shared by all rows, and each one reads its
 * target from the tag that createView sets on the clicked view at every bind. The like, collect
 * and follow listeners first check local JokeDao records, then post through HttpHelper, record the
 * outcome in JokeDao and call notifyDataSetChanged, so the next bind reads the new state. Ad rows
 * take Cadver entries from Transfer.cadvers and either open a downloaded APK or start DownService.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jaldabex.happy.R;
import com.jaldabex.happy.activity.UserActivity;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.dao.JokeDao;
import com.jaldabex.happy.entity.Cadver;
import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.entity.Hobby;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.entity.Like;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.library.AndroidShare;
import com.jaldabex.happy.service.DownService;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.widget.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * Uses the base adapter's mContext, mInflater, datas and getData(position), and overrides
 * createView to build or refill each row.
 */
public class JokeItemAdapter extends EBaseAdapter<Joke> {

	/**
	 * Type codes compared with Joke.getType(). A joke with any other type matches no content
	 * branch in createView, so tvDesc and ivDesc keep whatever state the recycled row had.
	 */
	public static final String TEXT = "1";
	public static final String IMAGE = "2";
	public static final String GIF = "3";

	/**
	 * 昵称点击事件，跳到用户个人空间
	 */
	private OnClickListener nickClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UserActivity.class);
			if (v.getTag() != null) {
				// The tag is "uid-nick" as set in createView. The split limit of 2 keeps a nick
				// containing '-' whole, so "42-a-b" gives uid "42" and nick "a-b". With no tag or
				// no '-', the activity still starts, but without extras.
				String[] tags = v.getTag().toString().split("-", 2);
				if (tags != null && tags.length == 2) {
					intent.putExtra("uid", tags[0]);
					intent.putExtra("nick", tags[1]);
				}
			}
			mContext.startActivity(intent);
		}
	};
	/**
	 * 点赞
	 */
	private OnClickListener zanClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the joke's oid, set on tvZan at each bind.
			final String oid = (String) v.getTag();
			final String loginId = LoginUtil.getUid(mContext);
			if (loginId == null) {
				LoginUtil.showLogin(mContext);
			} else {
				// The local record avoids a request when this user has already liked the joke.
				if (JokeDao.existLike(mContext, oid, loginId)) {
					PubUtil.show(mContext, "您已经赞过了");
				} else {
					HttpHelper helper = new HttpHelper(mContext);
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							// Only a SUCCESS reply bumps the in-memory count. The Like is stored
							// on any reply, so the rebind shows the liked icon and removes this
							// listener.
							if (PubUtil.SUCCESS.equals(result)) {
								modifyLike(oid, 1);
								PubUtil.show(mContext, "点赞成功!");
							} else {
								PubUtil.show(mContext, "您已经赞过了");
							}
							JokeDao.addLike(mContext, new Like(oid, loginId));
							notifyDataSetChanged();
						}

						@Override
						public void error(String error) {
							PubUtil.show(mContext, "操作失败,请稍后再试!");
						}
					});
					// The skey goes as a separate third argument to post, apart from the jid/uid
					// form body.
					String skey = LoginUtil.getSkey(mContext);
					helper.post(ApiUrl.JOKE_ZAN,
							"jid=" + oid + "&uid=" + loginId, "skey=" + skey);
				}
			}
		}
	};
	/**
	 * 踩
	 */
	private OnClickListener unZanClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final String oid = (String) v.getTag();
			final String loginId = LoginUtil.getUid(mContext);
			if (JokeDao.existLike(mContext, oid, loginId)) {
				PubUtil.show(mContext, "您已经踩过了");
			} else {
				HttpHelper helper = new HttpHelper(mContext);
				helper.setCallBack(new HttpCallBack() {
					@Override
					public void success(String result) {
						// Only an "ok" reply updates the count and stores the local Like. Any
						// other reply just shows a message.
						if ("ok".equals(result)) {
							modifyLike(oid, 0);
							notifyDataSetChanged();
							PubUtil.show(mContext, "成功踩了一脚!");
							JokeDao.addLike(mContext, new Like(oid, loginId));
						} else {
							PubUtil.show(mContext, "您已经踩过了");
						}
					}

					@Override
					public void error(String error) {
						PubUtil.show(mContext, "操作失败,请稍后再试!");
					}
				});
				helper.post(ApiUrl.JOKE_UNZAN, "oid=" + oid + "&uid=" + loginId);
			}
		}
	};
	/**
	 * 评论
	 */
	private OnClickListener commentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PubUtil.show(mContext, "评论+1");
		}
	};
	/**
	 * 收藏
	 */
	private OnClickListener collectClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// jid is the oid that createView sets on tvCollect, which only happens while the joke
			// is not collected.
			final String jid = (String) v.getTag();
			final String loginId = LoginUtil.getUid(mContext);
			if (loginId == null) {
				LoginUtil.showLogin(mContext);
			} else {
				if (JokeDao.existCollect(mContext, jid, loginId)) {
					PubUtil.show(mContext, "您已收藏过了");
				} else {
					HttpHelper helper = new HttpHelper(mContext);
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							if (PubUtil.SUCCESS.equals(result)) {
								PubUtil.show(mContext, "收藏陈功!");
							} else {
								PubUtil.show(mContext, "您已收藏过了");
							}
							// Stored locally on any server reply, so the next bind shows the
							// collected state and drops the listener.
							JokeDao.addCollect(mContext, new Hobby(jid, loginId));
							notifyDataSetChanged();
						}

						@Override
						public void error(String error) {
							PubUtil.show(mContext, "收藏失败,请稍后再试!");
						}
					});
					String skey = LoginUtil.getSkey(mContext);
					helper.post(ApiUrl.JOKE_COLLECT,
							"jid=" + jid + "&uid=" + loginId, "skey=" + skey);
				}
			}
		}
	};
	/**
	 * 关注
	 */
	private OnClickListener fellowClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// did is the author uid from tvFellow's tag. It is stored as Fellow(loginId, did), the
			// same argument order that existFellow is queried with.
			final String did = (String) v.getTag();
			final String loginId = LoginUtil.getUid(mContext);
			if (loginId == null) {
				LoginUtil.showLogin(mContext);
			} else {
				if (JokeDao.existFellow(mContext, loginId, did)) {
					PubUtil.show(mContext, "关注成功!");
					notifyDataSetChanged();
				} else {
					HttpHelper helper = new HttpHelper(mContext);
					helper.setCallBack(new HttpCallBack() {
						@Override
						public void success(String result) {
							PubUtil.show(mContext, PubUtil.SUCCESS.equals(result) ? "关注成功!" : "您已关注过了");
							JokeDao.addFellow(mContext, new Fellow(loginId, did));
							notifyDataSetChanged();
						}

						@Override
						public void error(String error) {
							PubUtil.show(mContext, "关注失败,请稍后再试!");
						}
					});
					String skey = LoginUtil.getSkey(mContext);
					helper.post(ApiUrl.FELLOW_ADD, "uid=" + loginId + "&did="
							+ did, "skey=" + skey);
				}
			}
		}
	};
	/**
	 * 分享
	 */
	private OnClickListener shareClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// btnShare carries the whole Joke rather than an id, because the share title and text
			// depend on its type and content.
			final Joke joke = (Joke) v.getTag();
			final String loginId = LoginUtil.getUid(mContext);
			if (loginId == null) {
				LoginUtil.showLogin(mContext);
			} else {
				AndroidShare as = new AndroidShare(mContext, ApiUrl.PRE_USER_SHARE
						+ "/" + joke.getOid());
				// Runs with the shared joke's id and raises the share count of the first matching
				// joke in datas, then redraws.
				AndroidShare.ShareBack shareBack = new AndroidShare.ShareBack() {
					@Override
					public void callback(String jid) {
						for (int i = 0; i < datas.size(); i++) {
							Joke temp = datas.get(i);
							if (jid.equals(temp.getOid())) {
								datas.get(i).setSha(temp.getSha() + 1);
								break;
							}
						}
						notifyDataSetChanged();
					}
				};
				as.setJid(joke.getOid());
				if (TEXT.equals(joke.getType())) {
					String info = joke.getInfo();
					if (info != null) {
						// The title is at most 32 characters. For example, a 50-character text
						// keeps characters 0 to 31, and a null text uses a fixed title. The
						// description is the full text and may be null.
						if (info.length() <= 32) {
							as.setTitle(info);
						} else {
							as.setTitle(info.substring(0, 32));
						}
					} else {
						as.setTitle("这个笑话太搞笑了,笑的我肚子疼,快来看看!");
					}
					as.setDesc(info);
				} else if (IMAGE.equals(joke.getType())) {
					// Uses the image caption as the title unless it is empty or the literal
					// "none". GIF jokes set neither title nor description here.
					if (PubUtil.isEmpty(joke.getShot())
							|| "none".equals(joke.getShot())) {
						as.setTitle("这张图片太搞笑了,快来看看!");
					} else {
						as.setTitle(joke.getShot());
					}
					as.setDesc("这张图片太搞笑了,笑的我肚子都疼,快来看看!");
				}
				as.setShareBack(shareBack);
				as.show();
			}
		}
	};
	
	public JokeItemAdapter(Context context, List<Joke> datas,XListView xLv) {
		// The list passed in is the same datas that modifyLike and the share callback change in
		// place.
		super(context, datas);
	}

	/**
	 * A value of 1 raises zan and any other value raises sha. Every joke with a matching oid is
	 * changed, with no break. For example, modifyLike("7", 1) on a joke with zan 4 makes it 5.
	 */
	public void modifyLike(String oid, int value) {
		int size = this.datas.size();
		for (int i = 0; i < size; i++) {
			Joke temp = this.datas.get(i);
			if (oid.equals(temp.getOid())) {
				if (value == 1) {
					this.datas.get(i).setZan(temp.getZan() + 1);
				} else {
					this.datas.get(i).setSha(temp.getSha() + 1);
				}
			}
		}
	}

	@Override
	public View createView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The nick and share listeners are attached only once, when the row is inflated. That
			// is enough because they read everything from tags refreshed below. The holder caches
			// the lookups for recycled rows.
			convertView = mInflater.inflate(R.layout.lv_joke_item, null);
			holder = new ViewHolder();
			holder.ivHeader = (ImageView) convertView
					.findViewById(R.id.iv_header);
			holder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tvNick.setOnClickListener(nickClickListener);
			holder.tvFellow = (TextView) convertView
					.findViewById(R.id.tv_fellow);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.ivDesc = (ImageView) convertView.findViewById(R.id.iv_desc);
			holder.tvZan = (TextView) convertView.findViewById(R.id.tv_zan);
			holder.tvShare = (TextView) convertView.findViewById(R.id.tv_share);
			holder.tvCmt = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.tvCollect = (TextView) convertView
					.findViewById(R.id.btn_collect);
			holder.btnShare = (TextView) convertView.findViewById(R.id.btn_share);
			holder.btnShare.setOnClickListener(shareClickListener);
			holder.rlAdver = (RelativeLayout) convertView
					.findViewById(R.id.rl_adver);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Joke joke = this.getData(position);
		// Tags are reset on every bind because a recycled row still holds the previous joke's
		// values.
		holder.tvNick.setTag(joke.getUid() + "-" + joke.getNick());// 设置用户ID和昵称
		holder.tvFellow.setTag(joke.getUid());// 设置关注的ID
		
		String loginId = LoginUtil.getUid(mContext);
		// A followed author shows the grey "已关注" label with no listener. Otherwise the listener is
		// re-added only if absent, because an earlier bind of this recycled view may have cleared
		// it. Logged-out users also get the listener, which prompts login.
		if (loginId != null) {
			if (JokeDao.existFellow(mContext, loginId, joke.getUid())) {
				holder.tvFellow.setTextColor(0x66888888);
				holder.tvFellow.setText("已关注");
				holder.tvFellow.setOnClickListener(null);
			} else {
				holder.tvFellow.setTextColor(0xFF555555);
				holder.tvFellow.setText("关注");
				if (!holder.tvFellow.hasOnClickListeners()) {
					holder.tvFellow.setOnClickListener(fellowClickListener);
				}
			}
		} else {
			holder.tvFellow.setTextColor(0xFF555555);
			holder.tvFellow.setText("关注");
			if (!holder.tvFellow.hasOnClickListeners()) {
				holder.tvFellow.setOnClickListener(fellowClickListener);
			}
		}
		holder.tvNick.setText(joke.getNick());
		/**** 内容 ****/
		if (TEXT.equals(joke.getType())) {
			holder.tvDesc.setVisibility(View.VISIBLE);
			holder.ivDesc.setVisibility(View.GONE);
			holder.tvDesc.setText(joke.getInfo());
		} else if (IMAGE.equals(joke.getType())) {
			holder.tvDesc.setVisibility(View.GONE);
			holder.ivDesc.setVisibility(View.GONE);
			// The caption is shown only when PubUtil.isNone rejects the shot. The image URL is
			// PRE_USER_IMAGE + "/" + info.
			if (!PubUtil.isNone(joke.getShot())) {
				holder.tvDesc.setVisibility(View.VISIBLE);
				holder.tvDesc.setText(joke.getShot());
			}
			if (!PubUtil.isEmpty(joke.getInfo())) {
				holder.ivDesc.setVisibility(View.VISIBLE);
				String imgUrl = ApiUrl.PRE_USER_IMAGE + "/" + joke.getInfo();
				// This view may have been used by a GIF row with a Glide load still pending.
				// Clearing it keeps that load from overwriting the image ImageLoader sets next.
				Glide.clear(holder.ivDesc);
				ImageLoader.getInstance().displayImage(imgUrl, holder.ivDesc,
						Config.NORMAL_IMG_OPTION);// 使用ImageLoader对图片进行加装！
			}
		} else if (GIF.equals(joke.getType())) {
			holder.tvDesc.setVisibility(View.GONE);
			holder.ivDesc.setVisibility(View.GONE);
			if (!PubUtil.isNone(joke.getShot())) {
				holder.tvDesc.setVisibility(View.VISIBLE);
				holder.tvDesc.setText(joke.getShot());
			}
			if (!PubUtil.isEmpty(joke.getInfo())) {
				holder.ivDesc.setVisibility(View.VISIBLE);
				String imgUrl = ApiUrl.PRE_USER_IMAGE + "/" + joke.getInfo();
				// Loaded with Glide as an animated GIF. The SOURCE strategy caches the original
				// download, and the same drawable serves as both placeholder and error image.
				Glide.with(mContext).load(imgUrl).asGif().placeholder(R.drawable.unloading).error(R.drawable.unloading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.ivDesc);
			}
		}
		/*****************点赞********************/
		holder.tvZan.setText(joke.getZan() + "");
		// zanClickListener reads the oid from this tag.
		holder.tvZan.setTag(joke.getOid());
		// The liked state uses the like icon and removes the listener so it can't be liked twice.
		// Other cases use unlike and restore the listener only if none is attached.
		if (loginId != null) {
			if (JokeDao.existLike(mContext, joke.getOid(), loginId)) {
				Drawable zanIcon = mContext.getResources().getDrawable(
						R.drawable.like);
				zanIcon.setBounds(0, 0, zanIcon.getMinimumWidth(), zanIcon.getMinimumHeight()); // 这一步必须要做,否则不会显示.
				holder.tvZan.setCompoundDrawables(zanIcon, null, null, null);
				holder.tvZan.setOnClickListener(null);
			} else {
				Drawable zanIcon = mContext.getResources().getDrawable(
						R.drawable.unlike);
				zanIcon.setBounds(0, 0, zanIcon.getMinimumWidth(), zanIcon.getMinimumHeight()); // 这一步必须要做,否则不会显示.
				holder.tvZan.setCompoundDrawables(zanIcon, null, null, null);
				if (!holder.tvZan.hasOnClickListeners()) {
					holder.tvZan.setOnClickListener(zanClickListener);
				}
			}
		} else {
			Drawable zanIcon = mContext.getResources().getDrawable(R.drawable.unlike);
			zanIcon.setBounds(0, 0, zanIcon.getMinimumWidth(), zanIcon.getMinimumHeight()); // 这一步必须要做,否则不会显示.
			holder.tvZan.setCompoundDrawables(zanIcon, null, null, null);
			if (!holder.tvZan.hasOnClickListeners()) {
				holder.tvZan.setOnClickListener(zanClickListener);
			}
		}
		/*****************分享********************/
		holder.tvShare.setText("分享 " + joke.getSha());
		holder.tvShare.setTag(joke);
		// shareClickListener reads the Joke from this tag.
		holder.btnShare.setTag(joke);
		/*****************评论********************/
		holder.tvCmt.setText("评 " + joke.getCmt());
		/*****************收藏********************/
		if (loginId != null) {
			if (JokeDao.existCollect(mContext, joke.getOid(), loginId)) {
				holder.tvCollect.setTextColor(0x66888888);
				Drawable collectIcon = mContext.getResources().getDrawable(R.drawable.collected);
				collectIcon.setBounds(0, 0, collectIcon.getMinimumWidth(),collectIcon.getMinimumHeight()); // 这一步必须要做,否则不会显示.
				holder.tvCollect.setCompoundDrawables(collectIcon, null, null, null);
				holder.tvCollect.setText("已收藏");
				holder.tvCollect.setOnClickListener(null);
			} else {
				// 设置字体颜色
				holder.tvCollect.setTextColor(0xFF555555);
				// 收藏按钮图片
				Drawable collectIcon = mContext.getResources().getDrawable(R.drawable.collect);
				// 这一步必须要做,否则不会显示.
				collectIcon.setBounds(0, 0, collectIcon.getMinimumWidth(),collectIcon.getMinimumHeight());
				holder.tvCollect.setCompoundDrawables(collectIcon, null, null, null);
				holder.tvCollect.setText("收藏");
				holder.tvCollect.setTag(joke.getOid());
				if (!holder.tvCollect.hasOnClickListeners()) {
					holder.tvCollect.setOnClickListener(collectClickListener);
				}
			}
		} else {
			// 设置字体颜色
			holder.tvCollect.setTextColor(0xFF555555);
			// 收藏按钮图片
			Drawable collectIcon = mContext.getResources().getDrawable(R.drawable.collect);
			// 这一步必须要做,否则不会显示.
			collectIcon.setBounds(0, 0, collectIcon.getMinimumWidth(),collectIcon.getMinimumHeight());
			holder.tvCollect.setCompoundDrawables(collectIcon, null, null, null);
			holder.tvCollect.setText("收藏");
			if (!holder.tvCollect.hasOnClickListeners()) {
				holder.tvCollect.setOnClickListener(collectClickListener);
			}
			holder.tvCollect.setTag(joke.getOid());
		}
		/************ 头像 ************/
		if (loginId != null && loginId.equals(joke.getUid())) {
			String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + loginId
					+ "?t=" + PubUtil.getRandom(mContext);
			ImageLoader.getInstance().displayImage(headerUrl,
					holder.ivHeader, Config.HEADER_IMG_OPTION);// 显示用户头像
		} else {
			ImageLoader.getInstance().displayImage(
					ApiUrl.PRE_USER_HEADER + "/" + joke.getUid(), holder.ivHeader,
					Config.HEADER_IMG_OPTION);// 显示用户头像
		}
		//广告位
		if (position != 0 && position % 19 == 0) {
			if (Transfer.cadvers != null && Transfer.cadvers.size() > 0) {
				int idx = position / 19 - 1;
				if (idx < Transfer.cadvers.size()) {
					ImageView ivAdHeader = (ImageView) holder.rlAdver
							.findViewById(R.id.iv_adheader);
					TextView tvTitle = (TextView) holder.rlAdver
							.findViewById(R.id.tv_title);
					ImageView ivAdDesc = (ImageView) holder.rlAdver
							.findViewById(R.id.iv_addesc);
					TextView tvCount = (TextView) holder.rlAdver
							.findViewById(R.id.tv_count);
					Cadver cadver = Transfer.cadvers.get(idx);
					String adHeadUrl = ApiUrl.PRE_USER_HEADER + "/"
							+ cadver.getHead();
					ImageLoader.getInstance().displayImage(adHeadUrl,
							ivAdHeader, Config.HEADER_IMG_OPTION);
					tvTitle.setText(cadver.getTitle());
					String adDescUrl = ApiUrl.PRE_USER_IMAGE + "/"
							+ cadver.getImage();
					ImageLoader.getInstance()
							.displayImage(adDescUrl, ivAdDesc,
									Config.ADVER_IMG_OPTION);
					tvCount.setText(cadver.getCount() + "人已下载");
					holder.rlAdver.setTag(cadver);
				}
				holder.rlAdver.setVisibility(View.VISIBLE);
				// A new listener is set on each ad bind, and it reads the Cadver from the slot's
				// tag.
				holder.rlAdver.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Cadver entity = (Cadver) v.getTag();
						if (entity != null) {
							// For a URL that Transfer already tracks, the file name is the URL's
							// last segment, including its leading '/'. So ".../x.apk" maps to the
							// SD directory + "/Download/x.apk". An existing file opens the package
							// installer. Otherwise the old task is removed and the download starts
							// again.
							if (Transfer.exist(entity.getUrl())) {
								String fileName = entity.getUrl().substring(
										entity.getUrl().lastIndexOf("/"));
								String filePath = PubUtil.getSDDir().toString()
										+ "/Download" + fileName;
								File apkFile = new File(filePath);
								if (apkFile.exists()) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(
											Uri.fromFile(apkFile),
											"application/vnd.android.package-archive");
									mContext.startActivity(intent);
								} else {
									Transfer.delTask(entity.getUrl());
									downAdApk(entity);
								}
							} else {
								downAdApk(entity);
							}
							TextView tvCount = (TextView) v
									.findViewById(R.id.tv_count);
							// Only the shown count is raised by one, and the Cadver's own count
							// stays unchanged. calcAdver reports the click to the server.
							tvCount.setText((entity.getCount() + 1) + "人已下载");
							calcAdver(entity);
						}
					}
				});
			} else {
				holder.rlAdver.setVisibility(View.GONE);
			}
		} else {
			holder.rlAdver.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void calcAdver(Cadver cadver) {
		HttpHelper helper = new HttpHelper(mContext);
		// Posts the ad id with no callback set, so the reply and any error are ignored.
		helper.post(ApiUrl.CALC_CADVER, "id=" + cadver.getId(), "sign=SIGN_PLACEHOLDER");
	}

	private void downAdApk(Cadver entity) {
		PubUtil.show(mContext, "开始下载" + entity.getTitle());
		// The task is added to Transfer before the service starts. The "nid" extra is
		// Transfer.getTaskId(), read right after addTask.
		Transfer.addTask(entity.getId(), entity.getUrl());
		Intent intent = new Intent(mContext, DownService.class);
		intent.putExtra("nid", Transfer.getTaskId());
		intent.putExtra("title", entity.getTitle());
		intent.putExtra("url", entity.getUrl());
		mContext.startService(intent);
	}

	/**
	 * Caches one row's child views. It is stored as the convertView tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		ImageView ivHeader = null;
		TextView tvNick = null;
		TextView tvFellow = null;
		TextView tvDesc = null;
		ImageView ivDesc = null;
		TextView tvZan = null;
		TextView tvCmt = null;
		TextView tvCollect = null;
		TextView tvShare = null;
		TextView btnShare = null;
		RelativeLayout rlAdver = null;
	}
}
