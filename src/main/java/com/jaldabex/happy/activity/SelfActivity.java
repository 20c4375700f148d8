/*
 * Edits the logged-in user's profile: avatar, nickname, sex, birthday and hometown. On create it
 * fetches the stored profile from USER_SELF into savedUser and fills the text views. Each field
 * editor writes only into editedUser and the matching view; nothing is sent until save. Save
 * compares editedUser with savedUser field by field and posts only the changed fields to
 * USER_INFO_EDIT, or just closes when nothing changed. For the avatar, a gallery pick or camera
 * shot is forwarded to HeaderActivity. When that returns "refresh", the header image is reloaded
 * with a random query value and the temporary upheader.jpg is deleted.
 */
package com.jaldabex.happy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldabex.happy.R;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.config.Config;
import com.jaldabex.happy.entity.User;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpHelper;
import com.jaldabex.happy.utils.EntityUtil;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.ProvCityUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.widget.EditUserDialog;
import com.jaldabex.happy.widget.LoadingDialog;
import com.jaldabex.happy.widget.wheel.AddressPicker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * 个人信息编辑页面
 */
public class SelfActivity extends Activity {
    private ImageView ivSelf;

    /**
     * User id from LoginUtil. When it is null the screen shows a timeout message and closes.
     */
    private String loginId;

    /**
     * Path the camera bitmap is written to before it is passed to HeaderActivity.
     */
    private String filePath;

    private Button btnSaveInfo;//保存

    private TextView tvReturn;//返回

    private TextView tvNick;

    private TextView tvSex;

    private TextView tvBirth;

    private TextView tvHome;

    /**
     * Profile as loaded from the server. It stays a fresh User if the fetch fails, and save
     * compares against it.
     */
    private User savedUser = new User();
    /**
     * Holds only the user's edits. Save skips a string field while it is empty and skips sex while
     * it is -1.
     */
    private User editedUser = new User();

    /**
     * Request codes for onActivityResult. CODE_IMG_RESULT is shared by the gallery and camera
     * flows, since both end in HeaderActivity.
     */
    private final static int CODE_PICK_IMAGE = 1;
    //上传照片返回
    private static final int CODE_IMG_RESULT = 200;
    //拍照显示图片
    private final static int CODE_IMG_CAMERA = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ivSelf = (ImageView)findViewById(R.id.iv_self);
        btnSaveInfo = (Button)findViewById(R.id.btn_save_info);
        btnSaveInfo.setOnClickListener(saveClickListener);
        tvReturn = (TextView)findViewById(R.id.tv_return);
        tvNick = (TextView)findViewById(R.id.tv_nick);
        tvSex = (TextView)findViewById(R.id.tv_sex);
        tvBirth = (TextView)findViewById(R.id.tv_birth);
        tvHome = (TextView)findViewById(R.id.tv_home);
        ivSelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SelfActivity.this);
                builder.setTitle("选择图片");
                builder.setItems(new String[]{"相册","拍照","取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which matches the order of the items array. Index 2 (cancel) falls to
                        // default and the dialog simply closes.
                        switch (which) {
                            case 0:
                                selectImage();
                                break;
                            case 1:
                                takePhoto();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfActivity.this.finish();
            }
        });

        //用户昵称
        tvNick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUserDialog dialog = new EditUserDialog(SelfActivity.this ,new EditUserDialog.OnOKListener(){
                    @Override
                    public void getDialogValue(String text, EditUserDialog dlg) {
                        // Only the view and editedUser change here; the server is updated on save.
                        editedUser.setNick(text);
                        tvNick.setText(text);
                    }
                });
                dialog.setNick(tvNick.getText().toString());
                dialog.setFlag("nick");
                dialog.show();
            }
        });
        //用户性别
        tvSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUserDialog dialog = new EditUserDialog(SelfActivity.this ,new EditUserDialog.OnOKListener(){
                    @Override
                    public void getDialogValue(String text, EditUserDialog dlg) {
                        // Maps the chosen label to a code: "男" gives 1, "女" gives 0, "未知" gives 2.
                        // Any other text gives -1, which save ignores.
                        int i = -1;
                        if("男".equals(text)){
                            i = 1;
                        }else if("女".equals(text)){
                            i = 0;
                        }else if("未知".equals(text)){
                            i = 2;
                        }else{
                            i = -1;
                        }
                        editedUser.setSex(i);
                        tvSex.setText(text);
                    }
                });
                dialog.setSex(tvSex.getText().toString());
                dialog.setFlag("sex");
                dialog.show();
            }
        });

        //用户生日
        tvBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog starts at dateAndTime, which is the current time until a date is
                // picked and the last picked date after that. The init calls below can override
                // it.
                DatePickerDialog birthDialog = new DatePickerDialog(SelfActivity.this,
                        dateSetListener,
                        dateAndTime.get(Calendar.YEAR),
                        dateAndTime.get(Calendar.MONTH),
                        dateAndTime.get(Calendar.DAY_OF_MONTH));
                // For the "未设置" placeholder, the picker opens at a fixed default. Its month
                // argument is a 0-based index.
                if("未设置".equals(savedUser.getBirth())){
                    birthDialog.getDatePicker().init(1988, 5, 6, null);
                }else{
                    try{
                        // Expects "year-month-day". The month is reduced by one because the picker
                        // counts months from 0, so "MM" of 03 becomes index 2. A malformed or null
                        // birth lands in the catch, and the picker keeps dateAndTime.
                        String[] births = savedUser.getBirth().split("-");
                        int year = Integer.parseInt(births[0]);
                        int month = Integer.parseInt(births[1]);
                        int day = Integer.parseInt(births[2]);
                        birthDialog.getDatePicker().init(year, month-1, day, null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                birthDialog.setTitle("请选择您的生日");
                birthDialog.show();
            }
        });

        //家乡
        tvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressPicker picker = new AddressPicker(SelfActivity.this, ProvCityUtil.getData());
                picker.setTitleText("选择家乡所在城市");
                // Preselects only when home is set and splits into exactly two parts,
                // "province-city".
                if(savedUser.getHome() != null && !"未设置".equals(savedUser.getHome())){
                    String[] homes = savedUser.getHome().split("-");
                    if(homes.length == 2){
                        picker.setSelectedItem(homes[0], homes[1]);
                    }
                }
                picker.setOnAddressPickListener(new AddressPicker.OnAddressPickListener() {
                    @Override
                    public void onAddressPicked(String prov, String city, String county) {
                        // County is ignored. Home is stored in the same "province-city" form that
                        // the preselection above parses.
                        String home = prov+"-"+city;
                        editedUser.setHome(home);
                        tvHome.setText(home);
                    }
                });
                picker.show();
            }
        });

        loginId = LoginUtil.getUid(this);

        if(loginId != null){
            // The t parameter takes a value from PubUtil.getRandom, so the request URL differs
            // between loads and a previously loaded avatar for the same user is not reused.
            String headerUrl = ApiUrl.PRE_USER_HEADER + "/"+loginId+"?t="+PubUtil.getRandom(this);
            ImageLoader.getInstance().displayImage(headerUrl, ivSelf, Config.HEADER_IMG_OPTION);
            // The profile is fetched only when a user id exists.
            initUserInfo();
        }else{
            PubUtil.show(SelfActivity.this, "登录超时,请重新登录!");
            finish();
        }
    }
    /**
     * 初始化用户信息
     */
    private void initUserInfo(){
       // The session key is sent as a separate "skey=" argument next to the URL.
       String skey = LoginUtil.getSkey(SelfActivity.this);
       final HttpHelper helper = new HttpHelper(this);
       helper.setCallBack(new HttpCallBack() {
           @Override
           public void success(String result) {
               // Replacing savedUser means later save comparisons and the birth and home presets
               // use the server values.
               savedUser = EntityUtil.toSelf(result);
               tvNick.setText(savedUser.getNick());
               tvSex.setText(savedUser.getStrSex());
               tvBirth.setText(savedUser.getBirth());
               tvHome.setText(savedUser.getHome());
           }
           @Override
           public void error(String error) {
               // On failure savedUser keeps its defaults, so every edited field will differ from
               // it on save.
               PubUtil.show(SelfActivity.this, "加载个人信息出错，请返回重试");
           }
       });
       helper.get(ApiUrl.USER_SELF + "/" + loginId, "skey="+skey);
    }

    /**
     * 保存用户信息
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The uid is read again at click time. This local variable shadows the field of the
            // same name.
            String loginId = LoginUtil.getUid(SelfActivity.this);
            String args = "uid=" + loginId;
            // Nickname and home are passed through Uri.encode because they may contain characters
            // such as '&', '=' or non-ASCII text that would break the form string. Sex and birth
            // contain only digits and '-'.
            if (!PubUtil.isEmpty(editedUser.getNick())) {
                if (!editedUser.getNick().equals(savedUser.getNick())) {
                    args += "&nick=" + Uri.encode(editedUser.getNick());
                }
            }
            if (editedUser.getSex() != -1) {
                if (editedUser.getSex() != savedUser.getSex()) {
                    args += "&sex=" + editedUser.getSex();
                }
            }
            if (!PubUtil.isEmpty(editedUser.getBirth())) {
                if (!editedUser.getBirth().equals(savedUser.getBirth())) {
                    args += "&birth=" + editedUser.getBirth();
                }
            }
            if (!PubUtil.isEmpty(editedUser.getHome())) {
                if (!editedUser.getHome().equals(savedUser.getHome())) {
                    args += "&home=" + Uri.encode(editedUser.getHome());
                }
            }
            // If no field was appended, args is still just "uid=…", so no request is made and the
            // screen closes.
            if (("uid=" + loginId).equals(args)) {
                SelfActivity.this.finish();
            } else {
                HttpHelper helper = new HttpHelper(SelfActivity.this);
                // A loading dialog is attached so it shows while the post is pending.
                helper.setLoadingDialog(new LoadingDialog(SelfActivity.this));
                helper.setCallBack(new HttpCallBack() {
                    @Override
                    public void success(String result) {
                        // Only a reply equal to PubUtil.SUCCESS counts as saved. Any other text
                        // shows an error and keeps the screen open.
                        if (PubUtil.SUCCESS.equals(result)) {
                            PubUtil.show(SelfActivity.this, "修改成功");
                            // Asks the profile page held in Transfer.selfPager, when one exists,
                            // to reload before this screen closes.
                            if(Transfer.selfPager != null){
                                Transfer.selfPager.loadUserInfo();
                            }
                            SelfActivity.this.finish();
                        } else {
                            PubUtil.show(SelfActivity.this, "修改出错");
                        }
                    }

                    @Override
                    public void error(String error) {
                        PubUtil.show(SelfActivity.this, "修改出错");
                    }
                });
                String skey = LoginUtil.getSkey(SelfActivity.this);
                helper.post(ApiUrl.USER_INFO_EDIT, args, "skey="+skey);
            }
        }
    };

    /**
     * Holds the last picked birthday and seeds the date dialog's initial value.
     */
    Calendar dateAndTime=Calendar.getInstance(Locale.CHINA);

    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    dateAndTime.set(Calendar.YEAR, year);
                    dateAndTime.set(Calendar.MONTH, monthOfYear);
                    dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    String month = "";
                    // Zero-pads month and day. For example, monthOfYear 8 and dayOfMonth 5 give
                    // "09" and "05", so birth becomes year + "-09-05".
                    if(monthOfYear+1 < 10){
                        month = "0"+(monthOfYear+1);
                    }else{
                        month = (monthOfYear+1)+"";
                    }

                    String day = "";
                    if(dayOfMonth < 10){
                        day = "0"+dayOfMonth;
                    }else{
                        day = dayOfMonth+"";
                    }

                    String birth = year+"-"+month+"-"+day;
                    editedUser.setBirth(birth);
                    tvBirth.setText(birth);
                }
            };

    /**
     * 选择图片
     */
    public void selectImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, CODE_PICK_IMAGE);
    }
    /**
     * 拍照
     */
    public void takePhoto(){
        if(PubUtil.hasSDCard()){
            // No output location is given, so the camera app may return only a small bitmap in the
            // "data" extra. The CODE_IMG_CAMERA branch handles that case.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, CODE_IMG_CAMERA);
        }else{
            PubUtil.show(this, "请插入SD卡");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. A cancelled pick usually arrives with null data and is
        // skipped.
        if(requestCode == CODE_PICK_IMAGE){
            if(data != null){
                Uri uri = data.getData();
                Intent intent =  new Intent(this, HeaderActivity.class);
                intent.putExtra("from", "images");
                // Gallery picks are forwarded as "images" with the content Uri string.
                intent.putExtra("uri", uri.toString());
                startActivityForResult(intent, CODE_IMG_RESULT);
            }
        }else if(requestCode == CODE_IMG_RESULT){
            if(data != null){
                String result = data.getStringExtra("result");
                // Only a "refresh" result reloads the avatar. Any other value is ignored.
                if("refresh".equals(result)){
                    String loginId = LoginUtil.getUid(this);
                    if(loginId != null){
                        String headerUrl = ApiUrl.PRE_USER_HEADER + "/"+loginId+"?t="+PubUtil.getRandom(this);
                        ImageLoader.getInstance().displayImage(headerUrl, ivSelf, Config.HEADER_IMG_OPTION);
                        if(Transfer.selfPager != null){
                            Transfer.selfPager.refresh();
                        }
                        // Removes the temporary camera file once HeaderActivity reports the new
                        // avatar.
                        File file = new File(PubUtil.getSDDir().toString() + "/upheader.jpg");
                        file.delete();
                    }else{
                        PubUtil.show(this, "登录超时,请重新登录!");
                        this.finish();
                    }
                }
            }
        }else if(requestCode == CODE_IMG_CAMERA){
            if(data != null){
                Uri uri = data.getData();
                // With no Uri, the bitmap from the "data" extra is written to upheader.jpg and
                // forwarded as a "photos" path. If the write fails, it is only shown locally and
                // not uploaded.
                if(uri == null){
                    Bundle bundle = data.getExtras();
                    if(bundle != null){
                        Bitmap photo = (Bitmap)bundle.get("data");
                        if(PubUtil.hasSDCard()){
                            filePath = PubUtil.getSDDir().toString()+"/upheader.jpg";
                            boolean success = PubUtil.bitMapToImage(photo, filePath);
                            if(success){
                                Intent intent = new Intent(this, HeaderActivity.class);
                                intent.putExtra("uri", filePath);
                                intent.putExtra("from", "photos");
                                startActivityForResult(intent, CODE_IMG_RESULT);
                            }else{
                                ivSelf.setImageBitmap(photo);
                            }
                        }
                    }
                }else{
                    // When the camera app returns a Uri, it is forwarded as "images", the same way
                    // as a gallery pick.
                    Intent intent =  new Intent(this, HeaderActivity.class);
                    intent.putExtra("uri", uri.toString());
                    intent.putExtra("from", "images");
                    startActivityForResult(intent, CODE_IMG_RESULT);
                }
            }
        }
        // super is called after the request codes are handled, so this activity's handling runs
        // first.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
