/*
 * Shows a paged, pull-to-refresh list of jokes for one selection, identified by the "oid" extra
 * and titled from the "date" extra. loadData builds a request URL from ApiUrl.LIST_PRIME_JOKES and
 * oid. After a page has loaded, it appends minTime as a cursor for "more" requests. The callback
 * turns the reply into Joke objects, passes them with the flag to DataHandler to update the
 * adapter, then advances minTime. The isOk flag serialises requests: it is cleared before each
 * load and set back in both callbacks, so gestures are ignored while a request is pending.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.adapter.JokeItemAdapter;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.DataHandler;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PrimeActivity extends Activity implements XListView.IXListViewListener {

    private XListView lvJokes = null;
    private TextView tvTitle = null;//标题

    private TextView tvReturn = null; //返回

    private JokeItemAdapter jokeAdapter;

    /**
     * True when no request is in flight. The list callbacks start a load only while this is true.
     */
    private boolean isOk = true;

    /**
     * Paging cursor taken from the last non-empty page. 0 means no cursor, so the first page is
     * requested.
     */
    private long minTime = 0; //最小时间

    private String date;
    private String oid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prime);
        oid = getIntent().getStringExtra("oid");
        date = getIntent().getStringExtra("date");
        tvTitle = (TextView)findViewById(R.id.tv_title);
        lvJokes = (XListView)findViewById(R.id.lv_jokes);
        tvReturn = (TextView)findViewById(R.id.tv_return);
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrimeActivity.this.finish();
            }
        });

        jokeAdapter = new JokeItemAdapter(this, new ArrayList<Joke>(0), lvJokes);
        lvJokes.setAdapter(jokeAdapter);
        // substring(5) drops the first five characters, e.g. "YYYY-MM-DD" becomes "MM-DD". A null
        // or shorter date throws here.
        tvTitle.setText(date.substring(5)+"精选");
        initListView();
        // Cleared before the first load so refresh or load-more gestures during the initial
        // request are ignored.
        isOk = false;
        loadData("more");
    }
    /**
     * 初始化加载列表
     */
    private void initListView(){
        lvJokes.setPullRefreshEnable(true);
        lvJokes.setPullLoadEnable(true);
        lvJokes.setAutoLoadEnable(true);
        lvJokes.setXListViewListener(this);
    }
    /**
     * 加载笑话数据
     *
     * @param  flag  more为加载更多，refresh为刷新
     */
    private void loadData(final String flag){
        final HttpHelper helper = new HttpHelper(this);
        helper.setCallBack(new HttpCallBack() {
            @Override
            public void success(String result) {
                List<Joke> data = EntityUtil.toJokeList(result);
                // DataHandler receives minTime before it is updated, i.e. the cursor this request
                // was made with.
                DataHandler.handle(jokeAdapter, lvJokes, data, PrimeActivity.this, flag, minTime);
                // An empty page keeps the old cursor, so the next load-more asks for the same
                // position again.
                if (data.size() > 0) {
                    minTime = EntityUtil.getMinTime(result);
                }
                stopLoad();
                isOk = true;
            }
            @Override
            public void error(String error) {
                PubUtil.show(PrimeActivity.this, "加载数据错误");
                stopLoad();
                isOk = true;
            }
        });


        // With no cursor, both flags fetch the first page. onRefresh resets minTime to 0, so a
        // refresh always takes this branch.
        if(minTime == 0){
            lvJokes.setPullLoadEnable(true);
            helper.get(ApiUrl.LIST_PRIME_JOKES + "/"+oid);
        }else{
            if("more".equals(flag)){
                // Example: oid "7" and minTime 1234 give LIST_PRIME_JOKES + "/7/1234".
                helper.get(ApiUrl.LIST_PRIME_JOKES + "/" + oid + "/" + minTime);
            }else if("refresh".equals(flag)){
                helper.get(ApiUrl.LIST_PRIME_JOKES + "/"+oid);
            }
        }
    }
    @Override
    public void onRefresh() {
        // A refresh during a pending request is dropped without calling stopLoad.
        if (isOk) {
            isOk = false;
            minTime = 0;
            loadData("refresh");
        }
    }
    @Override
    public void onLoadMore() {
        if (isOk) {
            isOk = false;
            loadData("more");
        }
    }
    /**
     * 停止刷新
     */
    private void stopLoad(){
        // Both indicators are stopped because either gesture may have started the request.
        lvJokes.stopRefresh();
        lvJokes.stopLoadMore();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause for the analytics agent's session tracking.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
