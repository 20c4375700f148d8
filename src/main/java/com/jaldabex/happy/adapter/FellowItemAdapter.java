/*
 * Lists followed users, each with a header image and nickname, and opens FellowActivity when a row
 * is tapped. The row's user id travels in the nickname view's tag. Before starting the activity,
 * the adapter stores itself in Transfer.fellowItemAdapter, so callBack can later drop that user
 * from datas, refresh the list and clear the static reference.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.activity.FellowActivity;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.widget.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FellowItemAdapter extends EBaseAdapter<Fellow> {
	
	private XListView mListView;
    
    /**
     * Registers the row click listener on the given list view, so the list view must exist before
     * the adapter is built.
     */
    public FellowItemAdapter(Context context, List<Fellow> datas, XListView listView) {
        super(context, datas);
        mListView = listView;
        mListView.setOnItemClickListener(fellowClickListener);
    }

    @Override
    public View createView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated once and reused; the holder caches their child views in the row's tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.lv_fellow_item, null);
            holder = new ViewHolder();
            holder.ivHeader = (ImageView) view.findViewById(R.id.iv_header);
            holder.tvNick = (TextView) view.findViewById(R.id.tv_nick); 
            holder.tvEnter = (TextView) view.findViewById(R.id.tv_enter); 
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Fellow fellow = getData(position);
        holder.tvNick.setText(fellow.getNick());
        // The tag holds the user id that fellowClickListener reads back as did.
        holder.tvNick.setTag(fellow.getUid());
        
        String loginId = LoginUtil.getUid(mContext);  
        // For the logged-in user's own row, a random query parameter is appended so the image
        // loader sees a new URL instead of reusing a cached header.
        if(loginId != null && loginId.equals(fellow.getUid())) {
			String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + loginId+"?t="+PubUtil.getRandom(mContext);
			ImageLoader.getInstance().displayImage(headerUrl, holder.ivHeader, Config.HEADER_IMG_OPTION);
		} else {
			String headerUrl = ApiUrl.PRE_USER_HEADER + "/" + fellow.getUid();
			ImageLoader.getInstance().displayImage(headerUrl, holder.ivHeader, Config.HEADER_IMG_OPTION);
		}
        
        return view;
    }

    static class ViewHolder {
    	ImageView ivHeader = null;
        TextView tvNick = null;
        TextView tvEnter = null;
    }  
    
    private AdapterView.OnItemClickListener fellowClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView vNick = (TextView)view.findViewById(R.id.tv_nick);
	        if (vNick != null) {
	        	String did = (String)vNick.getTag();                
                Intent intent = new Intent(mContext, FellowActivity.class);
                intent.putExtra("did", did);
                intent.putExtra("nick", vNick.getText().toString());
                Transfer.fellowItemAdapter = FellowItemAdapter.this;
                mContext.startActivity(intent);
	        }
		}	
    };
    
    /**
     * Removes the first entry whose uid equals did; for example datas [a, b, c] with did "b"
     * becomes [a, c]. It notifies the list only when datas was non-empty, and it always clears
     * Transfer so the adapter is no longer referenced after the round trip.
     */
    public void callBack(String did) {    		    	
    	if(datas != null && datas.size() > 0) {
    		for(int i=0; i<datas.size(); i++) {
    			Fellow temp = datas.get(i);
    			if(temp.getUid().equals(did)) {
    				datas.remove(i);
    				break;
    			}
    		}
    		notifyDataSetChanged();    		
    	}
    	Transfer.fellowItemAdapter = null;
    }
}
