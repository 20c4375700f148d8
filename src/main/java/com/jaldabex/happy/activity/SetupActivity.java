/*
 * Runs the settings screen. It shows the current cache size and clears the cache when that label
 * is tapped. It keeps the message-alert switch in step with the "msg_alert" preference, starts a
 * version check, and shows an about dialog. Logging out clears the login state and tells the
 * shared `Transfer.selfPager` to reload before the screen closes. The analytics session is opened
 * and closed in `onResume`/`onPause`.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jaldabex.happy.R;
import com.jaldabex.happy.utils.DataCleanManager;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.umeng.analytics.MobclickAgent;

public class SetupActivity extends Activity {
    
    private TextView tvReturn = null;
    private TextView tvClose = null;
    private TextView tvCache = null;
    private TextView tvVersion = null;
    private TextView tvAbout = null;
    
    private ToggleButton tbMessage = null;
    
    private Button btnExit;
    
    /**
     * Shared by both the return and the close labels; it only finishes the activity, so no
     * settings change happens here.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SetupActivity.this.finish();
        }
    };
    
    private OnClickListener exitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Login state is cleared before the reload, so `selfPager` rebuilds its view as logged
            // out. `selfPager` is a static that may still be null, hence the guard.
            LoginUtil.clearLogin(SetupActivity.this);
            if(null != Transfer.selfPager) {
                Transfer.selfPager.reloadView();
            }
            SetupActivity.this.finish();
        }
    };
    
    private OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // After clearing, the size is read again through `getSize` so the label shows the
            // value after the clear. The toast is shown unconditionally, because `clearAllCache`
            // gives back nothing to check.
            DataCleanManager.clearAllCache(SetupActivity.this);
            PubUtil.show(SetupActivity.this, "清除成功");
            tvCache.setText(getSize());
        }
    };
    
    private OnClickListener versionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PubUtil.checkVersion(SetupActivity.this,true);
        }
    };
    
    /**
     * Writes the same "msg_alert" key that `onCreate` reads to set the switch, then shows a toast
     * for the new state.
     */
    private CompoundButton.OnCheckedChangeListener messageCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                PrefUtil.putBoolean("msg_alert", true, SetupActivity.this);
                PubUtil.show(SetupActivity.this, "消息提醒已开启");
            } else {
                PrefUtil.putBoolean("msg_alert", false, SetupActivity.this);
                PubUtil.show(SetupActivity.this, "消息提醒已关闭");
            }
        }
    };
    
    /**
     * Same pattern as `messageCheckListener`, but for the "save_progress" key.
     */
    private CompoundButton.OnCheckedChangeListener progressCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                PrefUtil.putBoolean("save_progress", true, SetupActivity.this);
                PubUtil.show(SetupActivity.this, "保存进度已开启");
            } else {
                PrefUtil.putBoolean("save_progress", false, SetupActivity.this);
                PubUtil.show(SetupActivity.this, "保存进度已关闭");
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_setup);
    	
    	tvReturn = (TextView) findViewById(R.id.tv_return);
        tvClose = (TextView) findViewById(R.id.tv_close);
        tvCache = (TextView) findViewById(R.id.tv_cache);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvAbout = (TextView) findViewById(R.id.tv_about);
        tbMessage = (ToggleButton) findViewById(R.id.tb_message);
        btnExit = (Button) findViewById(R.id.btn_exit);
		
        tvCache.setText(getSize());
        tvCache.setOnClickListener(clearClickListener);
		tvReturn.setOnClickListener(closeClickListener);
		tvClose.setOnClickListener(closeClickListener);
		btnExit.setOnClickListener(exitClickListener);
		tvVersion.setOnClickListener(versionClickListener);
		
		// The saved state is applied before the listener is attached. This way, restoring the
		// switch does not write the preference again or show a toast.
		tbMessage.setChecked(PrefUtil.getBoolean("msg_alert", false, SetupActivity.this));
		tbMessage.setOnCheckedChangeListener(messageCheckListener);
		
		// The about text is built on every click and shown in a dialog titled through
		// `PubUtil.showResultDialog`.
		tvAbout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String msg = "        开心小窝每天为广大网友提供最新的笑料内容，也请大家踊跃投稿，如果你有意见或建议，广告合作等，可以通过下面的方式联系我们。"
    			+ "\r\n\r\n联系方式：\r\n QQ ：123456789\r\n邮箱：support@contact.example";
				PubUtil.showResultDialog(SetupActivity.this, msg, "关于小窝");
			}
		});
    }
    
    /**
     * Returns `DataCleanManager`'s formatted total. If that call throws, the stack trace is
     * printed and "0K" is returned instead.
     */
    public String getSize(){
    	String size = "0K";
    	try {
    		size = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return size ;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Paired with `MobclickAgent.onPause` below so the analytics library can time each visit
        // to this screen.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
    	super.onPause();
        MobclickAgent.onPause(this);
    }
}
