/*
 * Lets a logged-in user choose an image from the gallery or the camera, add optional text, and
 * post it as an image joke. JPG and PNG picks and camera shots go through PhotoActivity under
 * request code 200, whose "result" extra becomes filePath. GIFs skip that step and are shown
 * directly with Glide. filePath and flag are the shared state: filePath must be set before
 * sending, and flag 1 stops a tap on the image from reopening the picker. Sending makes two
 * chained requests on one HttpHelper: it uploads the file, then posts the joke using the file name
 * the server returns.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Title:ImageGaoActivity</p>
 * <p>Description:图片糗事</p>
 */
public class ImageGaoActivity extends Activity{
	private TextView tvImgImport,tvTakePhoto,tvImgRemove,tvReturn;
	private ImageView ivSend,ivContent;
	private EditText etContent;
	private String filePath;
	/**
	 * 0 means no image is shown yet, so tapping the image view opens the picker; it becomes 1 once
	 * an image is displayed, and the remove button sets it back to 0.
	 */
	private int flag = 0;
	/**
	 * Request codes that onActivityResult dispatches on; 200 is the return from PhotoActivity,
	 * whichever branch launched it.
	 */
	private final static int CODE_PICK_IMAGE = 1;
	private final static int CODE_IMG_RESULT = 200;
	private final static int CODE_IMG_CAMERA = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_image_gao);
		etContent = (EditText)this.findViewById(R.id.et_content);
		
		tvImgImport = (TextView)this.findViewById(R.id.tv_imp_image);
		tvImgImport.setOnClickListener(importClickListener);
		
		tvTakePhoto = (TextView)this.findViewById(R.id.tv_take_photo);
		tvTakePhoto.setOnClickListener(takeClickListener);
		
		tvImgRemove = (TextView)this.findViewById(R.id.tv_del_image);
		tvImgRemove.setOnClickListener(removeImageListener);
		
		tvReturn = (TextView)this.findViewById(R.id.tv_return);
		tvReturn.setOnClickListener(returnClickListener);
		
		ivSend = (ImageView)this.findViewById(R.id.btn_send);
		ivSend.setOnClickListener(sendJokeListener);
		
		ivContent = (ImageView)this.findViewById(R.id.iv_cnt_image);
		ivContent.setOnClickListener(imageClickListener);
		flag = 0;
	}
	
	private OnClickListener importClickListener = new OnClickListener() {
		//导入图片
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setType("image/*");
			/* 使用Intent.ACTION_GET_CONTENT这个Action */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			/* 取得相片后返回本画面 */
			startActivityForResult(intent, CODE_PICK_IMAGE);
		}
	};
	
	/**
	 * Opens the same picker as the import button, but only while no image is shown (flag 0).
	 */
	private OnClickListener imageClickListener = new OnClickListener() {
		//点击图片
		@Override
		public void onClick(View v) {
			//点击上传的图片
			if (flag == 0) {
				Intent intent = new Intent();
				/* 开启Pictures画面Type设定为image */
				intent.setType("image/*");
				/* 使用Intent.ACTION_GET_CONTENT这个Action */
				intent.setAction(Intent.ACTION_GET_CONTENT);
				/* 取得相片后返回本画面 */
				startActivityForResult(intent, CODE_PICK_IMAGE);
			}
		}
	};
	
	private OnClickListener removeTextListener = new OnClickListener() {
		//清空内容
		@Override
		public void onClick(View v) {
			etContent.setText("");
		}
	};
	
	private OnClickListener removeImageListener = new OnClickListener() {
		//清空图片
		@Override
		public void onClick(View v) {
			// Clearing filePath as well as the picture makes the send button refuse until a new
			// image is chosen.
			ivContent.setImageResource(R.drawable.gao_black);
			flag = 0;
			filePath = null;
		}
	};
	
	private OnClickListener returnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageGaoActivity.this.finish();
		}
	};

	private OnClickListener takeClickListener = new OnClickListener() {
		//拍照
		@Override
		public void onClick(View v) {
			// The camera branch of onActivityResult may save the shot to temp.jpg in the SD
			// directory, so capture is only offered when a card is present.
			if (PubUtil.hasSDCard()) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 调用android的相机
		        ImageGaoActivity.this.startActivityForResult(intent, CODE_IMG_CAMERA);
			} else {
				PubUtil.show(ImageGaoActivity.this, "请插入SD卡");
			}
		}
	};

	private OnClickListener txtPasteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//粘贴
			ClipboardManager clipboardManager = (ClipboardManager)ImageGaoActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.hasPrimaryClip()) {
				String copiedString = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
				if (copiedString != null && !"".equals(copiedString)) {
					etContent.append(copiedString);
				}
			}
		}
	};
	
	private OnClickListener sendJokeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//发布动态
			String uid = LoginUtil.getUid(ImageGaoActivity.this);
			// A null uid means the user is not logged in, so the login prompt is shown and nothing
			// is sent.
			if (uid == null) {
				LoginUtil.showLogin(ImageGaoActivity.this);
				return ;
			}
			
			String skey = LoginUtil.getSkey(ImageGaoActivity.this);
			final String nick = LoginUtil.getNick(ImageGaoActivity.this);
			HttpHelper httpHelper = new HttpHelper(ImageGaoActivity.this);
			
			// filePath is null until an image has been chosen, or after remove; the else branch
			// asks the user to pick one.
			if (filePath != null) {
				httpHelper.setLoadingDialog(new LoadingDialog(ImageGaoActivity.this));
				httpHelper.setCallBack(new HttpCallBack() {
					@Override
					public void success(String result) {
						try {
							JSONObject json = new JSONObject(result);
							// The upload reply is JSON whose "type" is "Error" on failure or
							// "Upload" on success; any other type does nothing.
							String type = json.getString("type");
							if ("Error".equals(type)) {
								PubUtil.show(ImageGaoActivity.this, "上传图片失败，请稍后再试");
							} else if ("Upload".equals(type)) {
								final String url = json.getString("url");
								// Takes the last path segment of the returned url, e.g.
								// ".../img/abc.gif" gives "abc.gif"; if there is no slash,
								// lastIndexOf returns -1 and the whole url is used.
								final String name = url.substring(url.lastIndexOf("/")+1);
								final String shot;
								if (PubUtil.isEmpty(etContent.getText().toString())) {
									shot = null;
								} else {
									shot = etContent.getText().toString();
								}
								String jtype;
								String info;
								// The joke type depends on the local file's extension: 3 for GIF,
								// 2 otherwise. An empty name aborts the post.
								if (!PubUtil.isEmpty(name) && filePath.endsWith(".gif")) {
									jtype = "3";
									if (PubUtil.isEmpty(shot)) {
										// "&shot=" is appended inside info, so shot travels as its
										// own form field; "none" marks empty text, and only the
										// text is Uri-encoded, not the name.
										info = name + "&shot=none";
									} else {
										info = name + "&shot=" + Uri.encode(shot);
									}
								} else if (!PubUtil.isEmpty(name)) {
									jtype = "2";
									if (PubUtil.isEmpty(shot)) {
										info = name + "&shot=none";
									} else {
										info = name + "&shot=" + Uri.encode(shot);
									}
								} else {
									PubUtil.show(ImageGaoActivity.this, "图片上传失败，请稍后再试!");
									return ;
								}
								// Example: uid 7, nick "a b", a JPG named abc.jpg and no text give
								// "uid=7&nick=a%20b&type=2&info=abc.jpg&shot=none".
								String params = "uid="+uid+"&nick="+Uri.encode(nick)+"&type="+jtype+"&info="+info;
								// Replaces the upload callback on the same helper, so the reply to
								// the post below is handled here instead.
								httpHelper.setCallBack(new HttpCallBack() {
									@Override
									public void success(String result) {
										// The activity closes only when the reply equals
										// PubUtil.SUCCESS; any other text counts as failure.
										if (PubUtil.SUCCESS.equals(result)) {
											PubUtil.show(ImageGaoActivity.this, "发表成功,请等待后台审核!");
											ImageGaoActivity.this.finish();
										} else {
											PubUtil.show(ImageGaoActivity.this, "发表失败,请稍后再试!");
										}
									}
									@Override
									public void error(String error) {
										PubUtil.show(ImageGaoActivity.this, "发表失败,请稍后再试!");
									}
								});
								httpHelper.post(ApiUrl.USER_JOKE_ADD, params, "skey="+skey);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							PubUtil.show(ImageGaoActivity.this, "上传图片失败，请稍后再试");
						}
					}
					
					@Override
					public void error(String error) {
						PubUtil.show(ImageGaoActivity.this, "图片上传失败，请稍后重试!");
					}
				});
				// The upload URL ends with "/" plus uid, and the session key is passed the same
				// way as in the later post.
				httpHelper.upload(ApiUrl.USER_UPLOAD_IMAGE + "/" + uid, filePath, "skey="+skey);
			} else {
				PubUtil.show(ImageGaoActivity.this, "请选择要发布的图片");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never checked, so a cancelled picker or camera only reaches the null-data
		// checks below.
		if (requestCode == CODE_PICK_IMAGE) {
			//导入图片
			if (null != data) {
				Uri uri = data.getData();
				String u = uri.toString();
				// A URI string ending in .gif is shown directly and one ending in .jpg or .png
				// goes to cropping. Other URIs, such as content URIs, are first resolved to a file
				// path and then decided by that path's extension.
				if (u.endsWith(".gif")) {
					filePath = PubUtil.getAbsImgPath(uri, this);
					flag = 1;
					// DiskCacheStrategy.SOURCE caches the original downloaded data, which lets the
					// GIF be decoded as an animation.
					Glide.with(this).load(filePath).asGif() //
							.placeholder(R.drawable.unloading) //
							.error(R.drawable.unloading) //
							.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivContent);
				} else if (u.endsWith(".jpg") || u.endsWith(".png")) {
					//跳转到裁剪图片
					Intent intent = new Intent(this, PhotoActivity.class);
					intent.putExtra("from", "images");
					intent.putExtra("uri", uri.toString());
					this.startActivityForResult(intent, CODE_IMG_RESULT);
				} else {
					filePath = PubUtil.getAbsImgPath(uri, this);
					if (filePath.endsWith(".gif")) {
						flag = 1;
						Glide.with(this).load(filePath).asGif() //
								.placeholder(R.drawable.unloading) //
								.error(R.drawable.unloading) //
								.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivContent);
					} else {
						//跳转到裁剪图片
						Intent intent = new Intent(this, PhotoActivity.class);
						intent.putExtra("from", "images");
						intent.putExtra("uri", uri.toString());
						this.startActivityForResult(intent, CODE_IMG_RESULT);
					}
				}
			}
		} else if (requestCode == CODE_IMG_RESULT) {
			//导入图片
			if (null != data) {
				// PhotoActivity returns the final path in "result". A GIF path is animated with
				// Glide and other paths are decoded with Drawable.createFromPath. A null or empty
				// path leaves the old image and flag unchanged.
				filePath = data.getStringExtra("result");
				if (filePath != null && filePath.endsWith(".gif")) {
					flag = 1;
					Glide.with(this).load(filePath).asGif() //
							.placeholder(R.drawable.unloading) //
							.error(R.drawable.unloading) //
							.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivContent);
				} else if (!PubUtil.isEmpty(filePath)) {
					ivContent.setImageDrawable(Drawable.createFromPath(filePath));
					flag = 1;
				}
			}
		} else if(requestCode == CODE_IMG_CAMERA) {
			//拍照
			if (null != data) {
				Uri uri = data.getData();
				// With no URI, the camera put only a thumbnail Bitmap in the "data" extra. It is
				// saved to temp.jpg and sent to cropping with from "photos". If saving fails, the
				// bitmap is shown but filePath stays null, so sending reports that no image is
				// chosen.
				if (uri == null) {
					Bundle bundle = data.getExtras();
			        if (bundle != null) {
			            Bitmap bitmap = (Bitmap) bundle.get("data");
			            if (PubUtil.hasSDCard()) {
							filePath = PubUtil.getSDDir().toString() + "/temp.jpg";
							boolean b = PubUtil.bitMapToImage(bitmap, filePath);
							if (b) {
								Intent intent = new Intent(this, PhotoActivity.class);
								intent.putExtra("uri", filePath);
								intent.putExtra("from", "photos");
								this.startActivityForResult(intent, CODE_IMG_RESULT);
							} else {
								filePath = null;
								ivContent.setImageBitmap(bitmap);
								flag = 1;
							}
			            }
			        }
				} else {
					// When the camera returns a URI, it is cropped the same way as a gallery pick.
					Intent intent = new Intent(this, PhotoActivity.class);
					intent.putExtra("uri", uri.toString());
					intent.putExtra("from", "images");
					this.startActivityForResult(intent, CODE_IMG_RESULT);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs matching onResume/onPause calls to measure the time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
