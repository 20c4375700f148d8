/*
 * Runs the first-launch guide: three full-screen images in a ViewPager, a row of gray dots built
 * to match, and a red dot that slides over them as the user swipes. The spacing between dots is
 * measured once after the first layout, and onPageScrolled uses it to place the red dot. The start
 * button is visible only on the last page. startMain records that the guide was seen and opens
 * MainActivity.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaldabex.happy.R;
import com.jaldabex.happy.utils.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 *  引导页
 */
public class GuideActivity extends Activity {
	//控件
	private ViewPager viewPager=null; 
	//点的LinearLayout
	private LinearLayout llGuide = null;
	//红色点
	private ImageView ivPoint = null;
	//按钮
	private Button btnStart = null;
	//俩点的距离
	private int mPointWidth = 0;


	//图片数组
	private int[] mImages = new int[]{
			R.drawable.guide_1,R.drawable.guide_2,R.drawable.guide_3
	};
	//ImageView数组
	private ArrayList<ImageView> mImageViewList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置布局
		setContentView(R.layout.activity_guide);

		//初始化
		initDefaults();
		//获取控件
		viewPager = (ViewPager)findViewById(R.id.vp_pager);
		llGuide = (LinearLayout)findViewById(R.id.ll_guide);
		ivPoint = (ImageView)findViewById(R.id.iv_point);
		btnStart = (Button)findViewById(R.id.btn_start);
		mImageViewList = new ArrayList<ImageView>();

		//遍历放置ImageView
		for (int i=0; i<mImages.length; i++){
			// Each page view is built once here and reused by GuideAdapter, and each image gets
			// one gray dot in llGuide at the same index.
			ImageView temp = new ImageView(this);
			temp.setBackgroundResource(mImages[i]);
			mImageViewList.add(temp);

			//灰色背景
			ImageView point = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every dot but the first gets a 30 px left margin, which sets the spacing that
			// onGlobalLayout later measures.
			if (i > 0 )
				params.leftMargin = 30;
			point.setLayoutParams(params);
			//灰色点图片
			point.setImageResource(R.drawable.shape_circle_default);
			llGuide.addView(point);
		}

		//计算俩点的距离,获取View树
		ivPoint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				//当视图树完成时,系统调用
				if (Build.VERSION.SDK_INT < 16){	//ApiLevel 16以下版本,移除老版本的监听器
					// The listener removes itself on its first call so the spacing is measured
					// only once; API levels below 16 only have the older method name.
					ivPoint.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}else{	//ApiLevel 16以上版本,移除新版本的监听器
					ivPoint.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				//获取第一个视图的左边距
				int mSrcL = llGuide.getChildAt(0).getLeft();
				//第二个视图的左边距                        
				int mDestL = llGuide.getChildAt(1).getLeft();
				//俩点之间的距离
				mPointWidth = mDestL-mSrcL;

			}
		});


		//为ViewPager准备适配器
		viewPager.setAdapter(new GuideAdapter());
		//监听滑动状态	
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
			@Override
			public void onPageScrolled(int position, float mPercent, int newPixel) {
				System.out.println("当前位置:" + position + ",移动百分比:" + mPercent );
				//更新小红点坐标位置
				//1.原来的距离+新的偏移值   新的偏移值=位置*俩点距离+移动百分比*粒点距离

				//红色点的左边距
				int leftMargin = (int)(position * mPointWidth + mPercent * mPointWidth);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPoint.getLayoutParams();
				//设置红色点布局位置
				params.leftMargin = leftMargin;

				ivPoint.setLayoutParams(params);
			}
			@Override
			public void onPageSelected(int position) {
				//页面被选择
				if (position == mImages.length - 1){				
					btnStart.setVisibility(View.VISIBLE);
				}else{				
					btnStart.setVisibility(View.GONE);
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				//页面滚动状态发生变化

			}
		});
	}

	/*
	 *  初始化默认配置
	 */
	private void initDefaults(){
		//消息设置
		PrefUtil.putBoolean("msg_alert", true, this);
		//保存进度设置
		PrefUtil.putBoolean("save_progress", true, this);
	}


	//**************************************************************

	//ViewPager 适配器
	class GuideAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the prebuilt view for the position instead of creating one; destroyItem has
			// to remove it from the container so it can be added again later.
			ImageView view = mImageViewList.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}		
	}
	//*************************************************************

	/**
	 * 开始体验,跳转到首页面
	 * @param view
	 */
	public void startMain(View view){
		// is_guide is saved before MainActivity starts, and finish removes the guide from the back
		// stack.
		PrefUtil.putBoolean("is_guide", true, this);
		startActivity(new Intent(GuideActivity.this, MainActivity.class));
		finish();
	}

	//**************************************************************************************************
	//友盟统计
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
