/*
 * Lets the user crop a chosen picture to a square and upload it as the account's avatar. onCreate
 * loads a scaled bitmap from the intent's uri, read as a content URI when from is images or as a
 * file path when from is photos, and shows it in the crop view. Select crops it, scales it to 100
 * by 100, writes it to upheader.png on the SD card and passes that path to uploadHeader. The
 * caller gets result code 200 with result=refresh after a successful upload, and 500 on cancel or
 * a failed read.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.BitmapScale;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 裁剪图片
 */
public class HeaderActivity extends Activity {
	//控件
	private CropImageView imageView;
	//取消，保存
	private Button ivCancel;
	private Button ivSelect;
	//图片数据
	private Bitmap data = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_header);

		//获取图片
		imageView = (CropImageView) findViewById(R.id.iv_image);
		// Equal ratio values combined with the fixed flag keep the crop frame square.
		imageView.setAspectRatio(10, 10);
		imageView.setFixedAspectRatio(true);
		//获取URI
		String uri = getIntent().getStringExtra("uri");
		//来自图片
		String from = getIntent().getStringExtra("from");
		try {
			// Any other from value leaves data null, so the crop view is given a null bitmap.
			if ("images".equals(from)){
				Uri imgUri = Uri.parse(uri);
				data = PubUtil.getScaleImage(this,imgUri,500);
			}else if ("photos".equals(from)){
				data = PubUtil.getScaleImage(this,uri,500);
			}
		} catch (IOException e) {
			e.printStackTrace();
			PubUtil.show(this, "读取图片失败，请重试");
			setResult(500, new Intent());
			// finish does not return from onCreate, so the buttons and image are still set up
			// after a read failure.
			finish();
		}
		//取消
		ivCancel = (Button)findViewById(R.id.iv_cancel);
		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(500,intent);
				finish();
			}
		});
		//选择
		ivSelect = (Button)findViewById(R.id.iv_select);
		ivSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//SD卡是否存在
				if (PubUtil.hasSDCard()){			
					String result = PubUtil.getSDDir().toString() + "/upheader.png";
					// The cropped bitmap replaces the loaded one in data before it is scaled down
					// to 100 by 100.
					data = imageView.getCroppedImage();
					//压缩
					data = BitmapScale.scaleImage(data,100,100);
					// The upload starts only if writing the file succeeds, and the file path is
					// what uploadHeader sends.
					if (PubUtil.bitMapToImage(data,result)){					
						uploadHeader(result);					
					}else{
						PubUtil.show(HeaderActivity.this, "处理图片失败，请重试");
					}
				}else{
					PubUtil.show(HeaderActivity.this,"请插入SD卡" );
				}
			}
		});
		//设置图片
		imageView.setImageBitmap(data);
	}
	//*********************************************************************

	/**
	 * 上传图片
	 * @param filePath 本地的路径名称
	 */
	private void uploadHeader(final String filePath){
		//获取用户的ID
		String loginId = LoginUtil.getUid(this);
		//判断是否存在
		if (loginId == null){
			// Without a signed-in user nothing is uploaded and the activity stays open on the crop
			// screen.
			LoginUtil.showLogin(this); 
		}else{
			//获取skey
			String skey = LoginUtil.getSkey(this);

			//上传文件
			final HttpHelper httpHelper = new HttpHelper(this);
			if (filePath != null){
				httpHelper.setLoadingDialog(new LoadingDialog(this));
				httpHelper.setCallBack(new HttpCallBack(){
					@Override
					public void success(String data) {
						try {
							JSONObject jsonObject = new JSONObject(data);
							//解析data
							String type = jsonObject.getString("type");

							// An Error reply or unparsable JSON shows a toast and keeps the screen
							// open; a reply type other than Error or Upload does nothing.
							if ("Error".equals(type)){
								PubUtil.show(HeaderActivity.this,"上传头像失败，请稍后再试" );
							}else if ("Upload".equals(type)){
								PubUtil.show(HeaderActivity.this,"上传成功" );
								//删除本地照相随机生成的图片
								PubUtil.rmRandom(HeaderActivity.this);
								//返回并且刷新
								Intent intent = new Intent();
								intent.putExtra("result","refresh");
								// Result code 200 with the extra result=refresh is the only
								// success result this activity sets, and it is set after the
								// random camera image is removed.
								setResult(200,intent);
								//结束
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							PubUtil.show(HeaderActivity.this,"上传头像失败，请稍后再试" );
						}									
					}

					@Override
					public void error(String data) {
						PubUtil.show(HeaderActivity.this,"上传图片失败" );
					}
				});
				//发送图片
				httpHelper.upload(ApiUrl.USER_UPLOAD_HEADER + "/"+loginId,filePath,"skey="+skey);
			}	
		}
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
