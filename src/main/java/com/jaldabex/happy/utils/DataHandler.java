/*
 * Merges one page of list data into an adapter after a load finishes. Rows are replaced on the
 * first page or on a refresh, and appended when loading more. An empty page turns off pull-to-load
 * on the XListView. Whenever an adapter is given, the method ends with notifyDataSetChanged so the
 * list redraws.
 */
package com.jaldabex.happy.utils;

import android.content.Context;

import com.jaldabex.happy.adapter.EBaseAdapter;
import com.jaldabex.happy.widget.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表数据处理：刷新时替换，加载更多时追加
 */
public class DataHandler {

    /**
     * @param adapter 列表的Adapter
     * @param lv      列表
     * @param data    本次加载的数据
     * @param ctx     上下文
     * @param flag    "refresh" 刷新，"more" 加载更多
     * @param minTime 本次加载前的分页时间，0为第一页
     */
    public static <T> void handle(EBaseAdapter<T> adapter, XListView lv, List<T> data,
                                  Context ctx, String flag, long minTime) {
        if (adapter == null) {
            return;
        }
        // Creates the row list when it is missing, so getCount does not fail on null.
        if (adapter.datas == null) {
            adapter.datas = new ArrayList<T>();
        }
        // A minTime of 0 wins over the flag, so a more request made with minTime 0 still replaces
        // the rows.
        if (minTime == 0 || "refresh".equals(flag)) {
            // 第一页或刷新：替换数据
            adapter.datas.clear();
            if (data != null) {
                adapter.datas.addAll(data);
            }
            // An empty first page turns off load-more. A non-empty page leaves the current
            // load-more state as it is.
            if ((data == null || data.isEmpty()) && lv != null) {
                // 没有数据，不再加载更多
                lv.setPullLoadEnable(false);
            }
        } else if ("more".equals(flag)) {
            // 加载更多：追加数据
            if (data == null || data.isEmpty()) {
                PubUtil.show(ctx, "没有更多数据了");
                if (lv != null) {
                    lv.setPullLoadEnable(false);
                }
            } else {
                adapter.datas.addAll(data);
            }
        }
        // Any other flag with a nonzero minTime changes no rows but still triggers a redraw.
        adapter.notifyDataSetChanged();
    }
}
