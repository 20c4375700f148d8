/*
 * Binds a list of jokes to list rows and turns taps on those rows into server calls. createView
 * inflates or reuses a row, fills it according to the joke's type code, and chooses the follow and
 * like button states from records that JokeDao keeps locally for the logged-in user. The click
 * listeners are shared by every row. Each one learns which joke or author was tapped from the
 * view's tag, which createView sets again on every bind. When an action completes, the listeners
 * update the shared datas list or the local records, then call notifyDataSetChanged so the rows
 * are rebound with new counts and button states.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.dao.JokeDao;
import com.jaldabex.happy.entity.Fellow;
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

public class JokeCollectAdapter extends EBaseAdapter<Joke>{
    /**
     * Type codes compared against Joke.getType(). createView handles all three, but the share
     * listener only sets a title and description for TEXT and IMAGE.
     */
    public static final String GIF = "3";
    public static final String IMAGE = "2";
    public static final String TEXT = "1";

    private View.OnClickListener nickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PubUtil.show(mContext, "昵称被点击");
        }
    };
    private View.OnClickListener zanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the joke oid that createView stored on tvZan. A missing login opens the
            // login prompt instead of sending anything.
            final String oid = (String) v.getTag();
            final String loginId = LoginUtil.getUid(mContext);
            if(loginId==null){
                LoginUtil.showLogin(mContext);
                return;
            }
            // The local like record is checked first, so a second tap is answered without a
            // network call.
            if(JokeDao.existLike(mContext,oid,loginId)){
                PubUtil.show(mContext, "您已经赞过了");
                return;
            }
            HttpHelper helper = new HttpHelper(mContext);
            helper.setCallBack(new HttpCallBack() {
                @Override
                public void success(String result) {
                    // Only a SUCCESS reply adds one to the in-memory like count. Either reply
                    // still stores the like locally, so on the next bind the row shows the liked
                    // icon and its listener is removed.
                    if(PubUtil.SUCCESS.equals(result)){
                        modifyLike(oid,1);
                        PubUtil.show(mContext, "点赞成功!");
                    }else{
                        PubUtil.show(mContext, "您已经赞过了");
                    }
                    JokeDao.addLike(mContext,new Like(oid,loginId));
                    notifyDataSetChanged();
                }

                @Override
                public void error(String error) {
                    PubUtil.show(mContext, "操作失败,请稍后再试!");
                }
            });
            String skey = LoginUtil.getSkey(mContext);
            // The skey travels as a separate argument from the jid and uid form data.
            helper.post(ApiUrl.JOKE_ZAN,"jid="+oid+"&uid="+loginId,"skey="+skey);
        }
    };
    /**
     * Walks the whole list without stopping, so every entry with the same oid changes. A value of
     * 1 adds one to the like count, and any other value adds one to the share count. For example,
     * modifyLike("7", 1) on a joke with oid "7" and 4 likes leaves it at 5.
     */
    public void modifyLike(String oid,int value){
        int size = datas.size();
        for(int i=0;i<size;i++){
            Joke temp = datas.get(i);
            if(oid.equals(temp.getOid())){
                if(value==1){
                    datas.get(i).setZan(temp.getZan()+1);
                } else{
                    datas.get(i).setSha(temp.getSha()+1);
                }
            }
        }
    }

    private View.OnClickListener unZanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String oid = (String) v.getTag();
            final String loginId = LoginUtil.getUid(mContext);
            if(JokeDao.existLike(mContext,oid,loginId)){
                PubUtil.show(mContext, "您已经踩过了");
            } else{
                HttpHelper helper = new HttpHelper(mContext);
                helper.setCallBack(new HttpCallBack() {
                    @Override
                    public void success(String result) {
                        // Success is judged here by the literal "ok", and the local record is
                        // written only on that reply. The list is refreshed before the toast.
                        if("ok".equals(result)) {
                            modifyLike(oid,0);
                            notifyDataSetChanged();
                            PubUtil.show(mContext, "成功踩了一脚!");
                            JokeDao.addLike(mContext, new Like(oid, loginId));
                        }else{
                            PubUtil.show(mContext, "您已经踩过了");
                        }
                    }

                    @Override
                    public void error(String error) {
                        PubUtil.show(mContext, "操作失败,请稍后再试!");
                    }
                });
                helper.post(ApiUrl.JOKE_UNZAN,"oid=" + oid + "&uid=" + loginId);
            }
        }
    };
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PubUtil.show(mContext, "评论+1");
        }
    };
    private View.OnClickListener collectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is read as a joke id. Like the like flow, this needs a login, checks the
            // local collect record first, and stores the record after either server reply.
            final String jid = (String) v.getTag();
            final String loginId = LoginUtil.getUid(mContext);
            if(loginId==null){
                LoginUtil.showLogin(mContext);
                return;
            }
            if(JokeDao.existCollect(mContext,jid,loginId)){
                PubUtil.show(mContext, "您已收藏过了");
                return;
            }
            HttpHelper helper = new HttpHelper(mContext);
            helper.setCallBack(new HttpCallBack() {
                @Override
                public void success(String result) {
                    if(PubUtil.SUCCESS.equals(result)){
                        PubUtil.show(mContext, "收藏陈功!");
                    }else{
                        PubUtil.show(mContext, "您已收藏过了");
                    }
                    JokeDao.addCollect(mContext,new Hobby(jid,loginId));
                    notifyDataSetChanged();
                }

                @Override
                public void error(String error) {
                    PubUtil.show(mContext, "收藏失败,请稍后再试!");
                }
            });
            String skey = LoginUtil.getSkey(mContext);
            helper.post(ApiUrl.JOKE_COLLECT,"jid="+jid+"&uid="+loginId,"skey="+skey);
        }
    };
    private View.OnClickListener fellowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the author uid that createView put on tvFellow. The local follow record
            // is keyed by follower first and followed user second, matching the order used in
            // createView.
            final String did = (String) v.getTag();
            final String loginId = LoginUtil.getUid(mContext);
            if(loginId==null){
                LoginUtil.showLogin(mContext);
                return;
            }
            if(JokeDao.existFellow(mContext,loginId,did)){
                PubUtil.show(mContext, "您已关注过了");
                return;
            }
            HttpHelper helper = new HttpHelper(mContext);
            helper.setCallBack(new HttpCallBack() {
                @Override
                public void success(String result) {
                    if(PubUtil.SUCCESS.equals(result)){
                        PubUtil.show(mContext, "关注陈功!");
                    }else{
                        PubUtil.show(mContext, "您已关注过了");
                    }
                    // Storing the follow even when the server reports it already exists keeps the
                    // local state in line with the server. The rebind then greys out the button
                    // and removes its listener.
                    JokeDao.addFellow(mContext,new Fellow(loginId,did));
                    notifyDataSetChanged();
                }

                @Override
                public void error(String error) {
                    PubUtil.show(mContext, "关注失败,请稍后再试!");
                }
            });
            String skey = LoginUtil.getSkey(mContext);
            helper.post(ApiUrl.FELLOW_ADD,"uid="+loginId+"&did="+did,"skey="+skey);
        }
    };
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the other listeners, this one's tag is the whole Joke, set on btnShare for
            // every bind.
            final Joke joke = (Joke) v.getTag();
            String loginId = LoginUtil.getUid(mContext);
            if(loginId==null){
                LoginUtil.showLogin(mContext);
                return;
            }else {
                // The share link is built from the user-share prefix plus the joke oid, and the
                // same oid is passed to setJid.
                AndroidShare as = new AndroidShare(mContext,ApiUrl.PRE_USER_SHARE + "/"+joke.getOid());
                AndroidShare.ShareBack shareBack = new AndroidShare.ShareBack() {
                    @Override
                    public void callback(String jid) {
                        int size = datas.size();
                        for(int i=0;i<size;i++){
                            Joke temp = datas.get(i);
                            if(jid.equals(temp.getOid())){
                                datas.get(i).setSha(temp.getSha()+1);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    }
                };
                as.setJid(joke.getOid());
                if(TEXT.equals(joke.getType())){
                    String title = joke.getInfo();
                    if(title!=null){
                        // Long text is cut to its first 32 characters for the title. A
                        // 50-character joke gets characters 0 to 31, while a joke of 32 characters
                        // or fewer is used whole. The description always receives the full text,
                        // even when it is null.
                        if(title.length()<=32){
                            as.setTitle(title);
                        }else{
                            as.setTitle(title.substring(0,32));
                        }
                    }else{
                        as.setTitle("这个笑话太搞笑了,笑的我肚子疼,快来看看!");
                    }
                    as.setDesc(title);
                }else if(IMAGE.equals(joke.getType())){
                    // The caption becomes the title only when it is non-empty and not the literal
                    // "none". Otherwise a fixed message is used.
                    if(!PubUtil.isEmpty(joke.getShot())&&!"none".equals(joke.getShot())){
                        as.setTitle(joke.getShot());
                    }else{
                        as.setTitle("这张图片太搞笑了,快来看看!");
                    }
                    as.setDesc("这张图片太搞笑了,笑的我肚子都疼,快来看看!");
                }
                as.setShareBack(shareBack);
                as.show();
            }
        }
    };

    /**
     * The listView argument is accepted but not stored; only the context and data go to the base
     * class.
     */
    public JokeCollectAdapter(Context mContext, List<Joke> datas, XListView listView) {
        super(mContext, datas);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Listeners that never change per row, for nickname and share, are attached once at
        // inflation. Follow and like listeners are attached during binding, because their state
        // depends on the joke shown.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_collect_item, null);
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
            holder.btnShare = (TextView) convertView.findViewById(R.id.btn_share);
            holder.btnShare.setOnClickListener(shareClickListener);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Tags are rewritten on each bind, because a recycled row still carries the previous
        // joke's values.
        final Joke joke = getData(position);
        holder.tvFellow.setTag(joke.getUid());
        String loginId = LoginUtil.getUid(mContext);
        if(loginId!=null){
            // A followed author gets a dimmed label and no listener. Because a recycled row may
            // have had its listener cleared this way, the other branches put fellowClickListener
            // back when none is set.
            if(JokeDao.existFellow(mContext,loginId,joke.getUid())){
                holder.tvFellow.setTextColor(0x66888888);
                holder.tvFellow.setText("已关注");
                holder.tvFellow.setOnClickListener(null);
            } else {
                holder.tvFellow.setTextColor(0xff555555);
                holder.tvFellow.setText("关注");
                if(!holder.tvFellow.hasOnClickListeners()){
                    holder.tvFellow.setOnClickListener(fellowClickListener);
                }
            }
        } else {
            holder.tvFellow.setTextColor(0xff555555);
            holder.tvFellow.setText("关注");
            if(!holder.tvFellow.hasOnClickListeners()){
                holder.tvFellow.setOnClickListener(fellowClickListener);
            }
        }
        holder.tvNick.setText(joke.getNick());
        // Each type sets the visibility of both tvDesc and ivDesc, so a recycled row never keeps
        // views from another type.
        if(TEXT.equals(joke.getType())){
            holder.tvDesc.setVisibility(View.VISIBLE);
            holder.ivDesc.setVisibility(View.GONE);
            holder.tvDesc.setText(joke.getInfo());
        }else if(IMAGE.equals(joke.getType())){
            holder.tvDesc.setVisibility(View.GONE);
            holder.ivDesc.setVisibility(View.GONE);
            // The caption shows only when PubUtil.isNone rejects it. Otherwise tvDesc stays
            // hidden.
            if(!PubUtil.isNone(joke.getShot())){
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(joke.getShot());
            }
            if(!PubUtil.isEmpty(joke.getInfo())){
                holder.ivDesc.setVisibility(View.VISIBLE);
                // For image jokes, info holds the image file name, which is appended to the
                // user-image prefix.
                String imgUrl = ApiUrl.PRE_USER_IMAGE + "/" + joke.getInfo();
                // Clears any Glide request left on a recycled ImageView that last showed a GIF, so
                // it cannot replace the image Universal Image Loader is about to set.
                Glide.clear(holder.ivDesc);
                ImageLoader.getInstance().displayImage(imgUrl, holder.ivDesc, Config.NORMAL_IMG_OPTION);
            }
        }else if(GIF.equals(joke.getType())){
            holder.tvDesc.setVisibility(View.GONE);
            holder.ivDesc.setVisibility(View.GONE);
            if(!PubUtil.isNone(joke.getShot())){
                holder.tvDesc.setVisibility(View.VISIBLE);
                holder.tvDesc.setText(joke.getShot());
            }

            if(!PubUtil.isEmpty(joke.getInfo())){
                holder.ivDesc.setVisibility(View.VISIBLE);
                String imgUrl = ApiUrl.PRE_USER_IMAGE + "/" + joke.getInfo();
                // GIFs load through Glide rather than ImageLoader so they animate. SOURCE caches
                // the original downloaded data on disk, and the same placeholder shows while
                // loading and on error.
                Glide.with(mContext)
                        .load(imgUrl)
                        .asGif()
                        .placeholder(R.drawable.unloading)
                        .error(R.drawable.unloading)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.ivDesc);
            }
        }

        // Concatenating with an empty string turns the count into text. The joke oid is stored as
        // the tag that zanClickListener reads.
        holder.tvZan.setText("" + joke.getZan());
        holder.tvZan.setTag(joke.getOid());
        if(loginId!=null){
            if(JokeDao.existLike(mContext,joke.getOid(),loginId)){
                // setCompoundDrawables draws nothing unless the drawable has bounds, so each icon
                // is sized to its own minimum width and height first. A liked joke also loses its
                // listener, so taps do nothing.
                Drawable d = mContext.getResources().getDrawable(R.drawable.like);
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                holder.tvZan.setCompoundDrawables(d, null, null, null);
                holder.tvZan.setOnClickListener(null);
            } else{
                Drawable d = mContext.getResources().getDrawable(R.drawable.unlike);
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                holder.tvZan.setCompoundDrawables(d, null, null, null);
                if(!holder.tvZan.hasOnClickListeners()){
                    holder.tvZan.setOnClickListener(zanClickListener);
                }
            }
        } else {
            Drawable d = mContext.getResources().getDrawable(R.drawable.unlike);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            holder.tvZan.setCompoundDrawables(d, null, null, null);
            if(!holder.tvZan.hasOnClickListeners()){
                holder.tvZan.setOnClickListener(zanClickListener);
            }
        }
        holder.tvShare.setText("分享 " + joke.getSha());
        // tvShare and btnShare both carry the Joke, but only btnShare has a listener.
        holder.tvShare.setTag(joke);
        holder.btnShare.setTag(joke);
        holder.tvCmt.setText("评 " + joke.getCmt());
        if(loginId!=null&&loginId.equals(joke.getUid())){
            // own avatar gets a random query parameter so a changed picture is not served from cache
            String headerUrl = ApiUrl.PRE_USER_HEADER + "/"+loginId+"?t="+PubUtil.getRandom(mContext);
            ImageLoader.getInstance().displayImage(headerUrl, holder.ivHeader, Config.HEADER_IMG_OPTION);
        } else {
            // Other users' avatars use a plain URL, so the image loader can serve them from its
            // cache.
            ImageLoader.getInstance().displayImage(ApiUrl.PRE_USER_HEADER + "/"+joke.getUid(), holder.ivHeader, Config.HEADER_IMG_OPTION);
        }

        return convertView;
    }

    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated. Each
     * field is assigned in createView before any bind uses it.
     */
    static class ViewHolder {
        ImageView ivHeader = null;
        TextView tvNick = null;
        TextView tvFellow = null;
        TextView tvDesc = null;
        ImageView ivDesc = null;
        TextView tvZan = null;
        TextView tvCmt = null;
        TextView tvShare = null;
        TextView btnShare = null;
    }
}
