/*
 * Base for list adapters that keep their rows in a plain List and leave view building to
 * subclasses through createView. The datas field is public so helpers such as DataHandler can
 * replace or extend the rows and then call notifyDataSetChanged.
 */
package com.jaldabex.happy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表Adapter的基类
 */
public abstract class EBaseAdapter<T> extends BaseAdapter {
	protected Context mContext;
	/**
	 * Must be non-null before the list asks for its size, because getCount calls size on it
	 * directly.
	 */
	public List<T> datas;
	protected LayoutInflater mInflater;

	public EBaseAdapter(Context context, List<T> datas) {
		this.mContext = context;
		this.datas = datas;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so an id moves when rows are inserted or removed.
		return position;
	}

	public T getData(int position) {
		return datas.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	public abstract View createView(int position, View convertView, ViewGroup parent);
}
