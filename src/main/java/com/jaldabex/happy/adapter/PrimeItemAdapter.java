/*
 * Shows Prime entries as rows with a shortened date and a count, and opens PrimeActivity for the
 * tapped row. The constructor registers the item-click listener on the given list view. createView
 * stores the full date and the oid in the row views' tags so the listener can read them back from
 * the clicked row without using the position.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.activity.PrimeActivity;
import com.jaldabex.happy.entity.Prime;
import com.jaldabex.happy.widget.XListView;

import java.util.List;

public class PrimeItemAdapter extends EBaseAdapter<Prime> {
    
    private XListView mListView;
    
    public PrimeItemAdapter(Context context, List<Prime> datas, XListView listView) {
        super(context, datas);
        this.mListView = listView;
        // The listener is registered once here, so every row tap in this list view goes to
        // primeClickListener.
        this.mListView.setOnItemClickListener(primeClickListener);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_prime_item, null);
            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        Prime prime = getData(position);
        // The text drops the first five characters of the date. The tag keeps the full date for
        // the detail screen.
        holder.tvDate.setText(prime.getDate().substring(5));
        holder.tvDate.setTag(prime.getDate());
        holder.tvCount.setText(prime.getCount() + "");
        holder.tvCount.setTag(prime.getOid());
        return convertView;
    }
    
    private AdapterView.OnItemClickListener primeClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads both values back from the tapped row's tags. Rows without a count view start
            // nothing.
            View vCount = view.findViewById(R.id.tv_count);
            View vDate = view.findViewById(R.id.tv_date);
            if (vCount != null) {
                String oid = (String)vCount.getTag();
                String date = (String)vDate.getTag();
                Intent intent = new Intent(mContext, PrimeActivity.class);
                intent.putExtra("oid", oid);
                intent.putExtra("date", date);
                mContext.startActivity(intent);
            }
        }
    };
    
    static class ViewHolder {
        TextView tvDate = null;
        TextView tvCount = null;
    }
}
