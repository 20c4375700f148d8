/*
 * Loads one image named by the "uri" and "from" extras, scales it, shows it and lets the user
 * rotate it before handing it back to the caller. The data field holds the current bitmap and is
 * shared by every button handler. Rotating replaces it, so saving always writes what is on screen.
 * Both the select and cut buttons write it as temp.jpg in the SD directory and return result code
 * 200 with the file path in the "result" extra. Cancel and read failure both return code 500 with
 * no path.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.utils.BitmapRotating;
import com.jaldabex.happy.utils.PubUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * 功能：处理照相和相册图标显示效果
 *
 */
public class PhotoActivity extends Activity {
    private ImageView imageView;
    private Button ivCancel;
    private Button ivSelect;
    private Button btnCut;
    private Button btnRotate;
    /**
     * Current bitmap, null until loading succeeds. It also stays null when "from" is neither
     * "images" nor "photos".
     */
    private Bitmap data = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        imageView = (ImageView)findViewById(R.id.iv_image);
        // With "images" the string is parsed as a Uri. With "photos" it is passed as a plain
        // string to the String overload of getScaleImage.
        String uri = getIntent().getStringExtra("uri");
        String from = getIntent().getStringExtra("from");
        try {
            if("images".equals(from)){
                Uri imgUri = Uri.parse(uri);
                // The limit 500 is passed unchanged to getScaleImage. Both branches use the same
                // value.
                data = PubUtil.getScaleImage(this, imgUri, 500);
            }else if("photos".equals(from)){
                data = PubUtil.getScaleImage(this, uri, 500);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PubUtil.show(this, "读取图片失败，请重试");
            // Code 500 with an empty intent tells the caller no image came back. finish() only
            // schedules closing, so the rest of onCreate still runs and wires the buttons.
            setResult(500, new Intent());
            finish();
        }

        ivCancel = (Button)findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new Intent();
                // Cancel returns the same code 500 as a read failure, so the caller cannot tell
                // the two apart.
                setResult(500, intent);
                PhotoActivity.this.finish();
            }
        });
        ivSelect = (Button)findViewById(R.id.iv_select);
        ivSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PubUtil.hasSDCard()){
                    // The file name is fixed, so each save overwrites the previous temp.jpg.
                    String result = PubUtil.getSDDir().toString()+"/temp.jpg";
                    boolean success = PubUtil.bitMapToImage(data, result);
                    if(success){
                        Intent intent =  new Intent();
                        intent.putExtra("result", result);
                        // Code 200 together with the "result" path is the success contract the
                        // caller reads.
                        setResult(200, intent);
                        PhotoActivity.this.finish();
                    }else{
                        PubUtil.show(PhotoActivity.this, "处理图片失败，请重试");
                    }
                }else{
                    PubUtil.show(PhotoActivity.this, "请插入SD卡");
                }
            }
        });
        //旋转
        btnRotate = (Button)findViewById(R.id.btn_route);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces data with the rotated bitmap, so repeated presses add up and a later
                // save writes the rotated image.
                data = BitmapRotating.rotateBitmap(90, data);
                imageView.setImageBitmap(data);
            }
        });
        btnCut = (Button)findViewById(R.id.btn_cute);
        btnCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same save-and-return path as the select button, with the same file, code and
                // extra.
                if(PubUtil.hasSDCard()){
                    String result = PubUtil.getSDDir().toString()+"/temp.jpg";
                    boolean success = PubUtil.bitMapToImage(data, result);
                    if(success){
                        Intent intent =  new Intent();
                        intent.putExtra("result", result);
                        setResult(200, intent);
                        PhotoActivity.this.finish();
                    }else{
                        PubUtil.show(PhotoActivity.this, "处理图片失败，请重试");
                    }
                }else{
                    PubUtil.show(PhotoActivity.this, "请插入SD卡");
                }
            }
        });
        // Runs after all listeners are attached and shows whatever data holds at this point,
        // possibly null.
        imageView.setImageBitmap(data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics agent can track the visible period
        // of this screen.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
