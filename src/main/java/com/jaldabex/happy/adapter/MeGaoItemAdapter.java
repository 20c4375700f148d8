/*
 * Binds a list of Joke records to list rows and handles taps on each row's name, like, collect and
 * share controls. createView inflates or reuses a row, then stores per-joke data in the views'
 * tags. The shared click listeners read those tags back to learn which joke was tapped. Like and
 * collect taps check login and the local JokeDao record, post to the server, store the action
 * locally and call notifyDataSetChanged. That call makes createView redraw rows from datas and the
 * database. A share updates the share count in datas through a callback from AndroidShare.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jaldabex.happy.R;
import com.jaldabex.happy.activity.UserActivity;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.dao.JokeDao;
import com.jaldabex.happy.entity.Hobby;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.entity.Like;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.library.AndroidShare;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MeGaoItemAdapter extends EBaseAdapter<Joke> {
    
    /**
     * Values of Joke.getType() that decide how a row body is drawn (text, static image, animated
     * GIF); TEXT and IMAGE also decide the share title and description.
     */
    public static final String TEXT = "1";
    public static final String IMAGE = "2";
    public static final String GIF = "3";

    public MeGaoItemAdapter(Context context, List<Joke> datas, XListView listView) {
        super(context, datas);
    }
    
    /**
     * Adds one to the like count when value is 1, or to the share count for any other value, on
     * every joke in datas whose oid matches. It changes only the data, so callers must call
     * notifyDataSetChanged to redraw.
     */
    public void modifyLike(String oid, int value) {
        int size = datas.size();
        for (int i = 0; i < size; i++) {
            Joke temp = datas.get(i);
            if (oid.equals(temp.getOid())) {
                if (value == 1) {
                    datas.get(i).setZan(temp.getZan() + 1);
                } else {
                    datas.get(i).setSha(temp.getSha() + 1);
                }
            }
        }
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once and its views are looked up once, then the holder rides on
        // the view's tag for reuse. The nick and share listeners are attached only here because
        // they read everything they need from tags set on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_gao_item, null);
            holder = new ViewHolder();
            holder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header);
            holder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
            holder.tvNick.setOnClickListener(nickClickListener);
            holder.tvFellow = (TextView) convertView.findViewById(R.id.tv_fellow);
            holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.ivDesc = (ImageView) convertView.findViewById(R.id.iv_desc);
            holder.tvZan = (TextView) convertView.findViewById(R.id.tv_zan);
            holder.tvShare = (TextView) convertView.findViewById(R.id.tv_share);
            holder.tvCmt = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.tvCollect = (TextView) convertView.findViewById(R.id.btn_collect);
            holder.btnShare = (TextView) convertView.findViewById(R.id.btn_share);
            holder.btnShare.setOnClickListener(shareClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Joke joke = getData(position);
        // The uid and nick are joined with "-" for nickClickListener, which splits on the first
        // dash only, so dashes inside the nick are kept.
        holder.tvNick.setTag(joke.getUid() + "-" + joke.getNick());
        holder.tvFellow.setTag(joke.getUid());
        // Status -1 leaves tvFellow untouched. Status 1 gets grey text, and any other value gets
        // red text.
        if (joke.getStus() != -1) {
            if (joke.getStus() == 1) {
                holder.tvFellow.setTextColor(0x66888888);
                holder.tvFellow.setText("审核通过");
            } else {
                holder.tvFellow.setTextColor(0xffff5555);
                holder.tvFellow.setText("审核中");
            }
        }
        holder.tvNick.setText(joke.getNick());
        if (TEXT.equals(joke.getType())) {
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.ivDesc.setVisibility(View.GONE);
            holder.tvDesc.setText(joke.getInfo());
        } else if (IMAGE.equals(joke.getType())) {
            // Both body views start hidden so a recycled row does not keep the previous joke's
            // text or picture. Shot is the caption, and info is the file name appended to
            // PRE_USER_IMAGE.
            holder.tvDesc.setVisibility(View.GONE);
            holder.ivDesc.setVisibility(View.GONE);
            if (!PubUtil.isNone(joke.getShot())) {
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(joke.getShot());
            }
            if (!PubUtil.isEmpty(joke.getInfo())) {
                holder.ivDesc.setVisibility(View.VISIBLE);
                String imgUrl = ApiUrl.PRE_USER_IMAGE + "/" + joke.getInfo();
                // Clears any Glide request still tied to this reused ImageView (for example from
                // an earlier GIF row), so it cannot later overwrite the picture ImageLoader draws.
                Glide.clear(holder.ivDesc);
                ImageLoader.getInstance().displayImage(imgUrl, holder.ivDesc, Config.NORMAL_IMG_OPTION);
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
                // GIFs go through Glide as animated images, using the same drawable while loading
                // and on error, and caching the source data on disk.
                Glide.with(mContext).load(imgUrl).asGif().placeholder(R.drawable.unloading).error(R.drawable.unloading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.ivDesc);
            }
        }
        // Unapproved jokes get an "undo" prefix on their tag so the click handlers can reject them
        String tagPrefix;
        if(joke.getStus() == 1) {
            tagPrefix = "";
        } else {
            tagPrefix = "undo";
        }
        // A null loginId means no one is logged in. Like and collect then always show the unset
        // look with their listeners attached, so a tap leads to the login prompt.
        final String loginId = LoginUtil.getUid(mContext);
        holder.tvZan.setText("" + joke.getZan());
        // For example, oid "42" with stus 0 gives the tag "undo42", which zanClickListener rejects
        // before any network call.
        holder.tvZan.setTag(tagPrefix + joke.getOid());
        Drawable drawable;
        if(loginId != null) {
            // Jokes already liked locally get the filled icon and lose their listener, so tapping
            // does nothing. Otherwise the listener is set only when the reused view has none.
            if (JokeDao.existLike(mContext, joke.getOid(), loginId)) {
                drawable = mContext.getResources().getDrawable(R.drawable.like);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.tvZan.setCompoundDrawables(drawable, null, null, null);
                holder.tvZan.setOnClickListener(null);
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.unlike);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.tvZan.setCompoundDrawables(drawable, null, null, null);
                if (!holder.tvZan.hasOnClickListeners()) {
                    holder.tvZan.setOnClickListener(zanClickListener);
                }
            }
        } else {
            drawable = mContext.getResources().getDrawable(R.drawable.unlike);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvZan.setCompoundDrawables(drawable, null, null, null);
            if (!holder.tvZan.hasOnClickListeners()) {
                holder.tvZan.setOnClickListener(zanClickListener);
            }
        }

        // The share views carry the whole Joke because shareClickListener needs its status, type,
        // text and oid, not just an id.
        holder.tvShare.setText("分享 " + joke.getSha());
        holder.tvShare.setTag(joke);
        holder.btnShare.setTag(joke);
        holder.tvCmt.setText("评 " + joke.getCmt());
        if(loginId != null) {
            // Same pattern as the like control: a collected joke shows the collected icon, grey
            // text and no listener. An uncollected one gets the tag and the listener.
            if (JokeDao.existCollect(mContext, joke.getOid(), loginId)) {
                holder.tvCollect.setTextColor(0x66888888);
                drawable = mContext.getResources().getDrawable(R.drawable.collected);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.tvCollect.setCompoundDrawables(drawable, null, null, null);
                holder.tvCollect.setText("已收藏");
                holder.tvCollect.setOnClickListener(null);
            } else {
                holder.tvCollect.setTextColor(0xff555555);
                drawable = mContext.getResources().getDrawable(R.drawable.collect);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.tvCollect.setCompoundDrawables(drawable, null, null, null);
                holder.tvCollect.setText("收藏");
                holder.tvCollect.setTag(tagPrefix + joke.getOid());
                if (!holder.tvCollect.hasOnClickListeners()) {
                    holder.tvCollect.setOnClickListener(collectClickListener);
                }
            }
        } else {
            holder.tvCollect.setTextColor(0xff555555);
            drawable = mContext.getResources().getDrawable(R.drawable.collect);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvCollect.setCompoundDrawables(drawable, null, null, null);
            holder.tvCollect.setText("收藏");
            if (!holder.tvCollect.hasOnClickListeners()) {
                holder.tvCollect.setOnClickListener(collectClickListener);
            }
            holder.tvCollect.setTag(tagPrefix + joke.getOid());
        }
        // The logged-in user's own avatar URL carries a query value from PubUtil.getRandom, so
        // ImageLoader treats it as a different key from the plain header URL used for other users.
        if (loginId != null && loginId.equals(joke.getUid())) {
            String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + loginId + "?t=" + PubUtil.getRandom(mContext);
            ImageLoader.getInstance().displayImage(headerUrl, holder.ivHeader, Config.HEADER_IMG_OPTION);
        } else {
            ImageLoader.getInstance().displayImage(ApiUrl.PRE_USER_HEADER + "/" + joke.getUid(), holder.ivHeader, Config.HEADER_IMG_OPTION);
        }
        return convertView;
    }
    
    private View.OnClickListener nickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // UserActivity is started even when the tag does not split into two parts. It then
            // gets no uid or nick extras.
            Intent intent = new Intent(mContext, UserActivity.class);
            if (v.getTag() != null) {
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
     * Rejects jokes not yet approved, asks for login, and skips jokes already liked locally.
     * Otherwise it posts jid and uid with the session skey.
     */
    private View.OnClickListener zanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String oid = (String) v.getTag();
            if (oid.startsWith("undo")) {
                PubUtil.show(mContext, "尚未审核通过");
            } else {
                final String loginId = LoginUtil.getUid(mContext);
                if (loginId == null) {
                    LoginUtil.showLogin(mContext);
                } else {
                    if (JokeDao.existLike(mContext, oid, loginId)) {
                        PubUtil.show(mContext, "您已经赞过了");
                    } else {
                        HttpHelper helper = new HttpHelper(mContext);
                        helper.setCallBack(new HttpCallBack() {
                            @Override
                            public void success(String result){
                                // Only a SUCCESS reply bumps the like count. Any successful
                                // response still stores the like locally, so the redraw shows the
                                // filled icon either way.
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
                            public void error(String result) {
                                PubUtil.show(mContext, "操作失败,请稍后再试!");
                            }
                        });
                        String skey = LoginUtil.getSkey(mContext);
                        helper.post(ApiUrl.JOKE_ZAN, "jid=" + oid + "&uid=" + loginId, "skey=" + skey);
                    }
                }
            }
        }
    };
    
    /**
     * Uses the same local like table as liking, so a liked joke counts as already stepped on. It
     * posts oid and uid without an skey. Only an "ok" reply stores the record and calls modifyLike
     * with 0, which adds to the share count.
     */
    private View.OnClickListener unZanClickListener = new View.OnClickListener() {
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
                    public void success(String result){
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
                    public void error(String result) {
                        PubUtil.show(mContext, "操作失败,请稍后再试!");
                    }
                });
                helper.post(ApiUrl.JOKE_UNZAN, "oid=" + oid + "&uid=" + loginId);
            }
        }
    };
    
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only shows a toast; no request is made.
            PubUtil.show(mContext, "评论+1");
        }
    };

    /**
     * Follows the same checks as liking: approval, login, then the local collect table. On any
     * successful response a Hobby record is stored so the redraw shows the collected state. Counts
     * in datas are not changed.
     */
    private View.OnClickListener collectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String jid = (String) v.getTag();
            if (jid.startsWith("undo")) {
                PubUtil.show(mContext, "尚未审核通过!");
            } else {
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
                                JokeDao.addCollect(mContext, new Hobby(jid, loginId));
                                notifyDataSetChanged();
                            }

                            @Override
                            public void error(String result) {
                                PubUtil.show(mContext, "收藏失败,请稍后再试!");
                            }
                        });
                        String skey = LoginUtil.getSkey(mContext);
                        helper.post(ApiUrl.JOKE_COLLECT, "jid=" + jid + "&uid=" + loginId, "skey=" + skey);
                    }
                }
            }
        }
    };
    
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Joke joke = (Joke) v.getTag();
            // Any status other than 1, including -1, blocks sharing.
            if (joke.getStus() != 1) {
                PubUtil.show(mContext, "尚未审核通过!");
            } else {
                String loginId = LoginUtil.getUid(mContext);
                if (loginId == null) {
                    LoginUtil.showLogin(mContext);
                } else {
                    AndroidShare as = new AndroidShare(mContext, ApiUrl.PRE_USER_SHARE + "/" + joke.getOid());
                    // When the share completes, AndroidShare passes back the jid set below. The
                    // callback adds one to the share count of the first joke in datas with that
                    // oid and redraws.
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
                    // Text jokes use at most the first 32 characters as the title, e.g. a
                    // 50-character info gives characters 0 to 31, and the full info as the
                    // description. Image jokes use the shot as title unless it is empty or "none".
                    // GIF jokes set no title or description here.
                    if (TEXT.equals(joke.getType())) {
                        String info = joke.getInfo();
                        if (info != null) {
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
                        if (!PubUtil.isEmpty(joke.getShot()) && !"none".equals(joke.getShot())) {
                            as.setTitle(joke.getShot());
                        } else {
                            as.setTitle("这张图片太搞笑了,快来看看!");
                        }
                        as.setDesc("这张图片太搞笑了,笑的我肚子都疼,快来看看!");
                    }
                    as.setShareBack(shareBack);
                    as.show();
                }
            }
        }
    };

    /**
     * Caches a row's views so createView does not repeat findViewById on reuse.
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
    }
}
