package com.jaldabex.happy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaldabex.happy.activity.AuthActivity;
import com.jaldabex.happy.api.ApiUrl;
import com.jaldabex.happy.callback.InitUserCallBack;
import com.jaldabex.happy.entity.User;
import com.jaldabex.happy.http.HttpCallBack;
import com.jaldabex.happy.http.HttpDownBack;
import com.jaldabex.happy.http.HttpHelper;

import org.json.JSONObject;

import java.io.File;

/**
 * 登录信息工具类（登录信息保存在SharedPreferences中）
 */
public class LoginUtil {

    /**
     * 登录用户id，未登录为null
     */
    public static String getUid(Context ctx) {
        String uid = PrefUtil.getString("uid", null, ctx);
        // An empty stored uid counts as logged out, the same as a missing one.
        if (PubUtil.isEmpty(uid)) {
            return null;
        }
        return uid;
    }

    /**
     * 登录用户的skey，未登录为null
     */
    public static String getSkey(Context ctx) {
        String skey = PrefUtil.getString("skey", null, ctx);
        if (PubUtil.isEmpty(skey)) {
            return null;
        }
        return skey;
    }

    /**
     * 登录用户的昵称，没有为"未设置"
     */
    public static String getNick(Context ctx) {
        // "未设置" is returned until a nick is stored; clearLogin removes it, so after logout this
        // shows again.
        return PrefUtil.getString("nick", "未设置", ctx);
    }

    /**
     * 显示登录界面
     */
    public static void showLogin(Context ctx) {
        Intent intent = new Intent(ctx, AuthActivity.class);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * 退出登录，清除登录信息
     */
    public static void clearLogin(Context ctx) {
        // Every login key must be removed here; a key that is saved but not listed survives
        // logout.
        PrefUtil.remove("uid", ctx);
        PrefUtil.remove("skey", ctx);
        PrefUtil.remove("type", ctx);
        PrefUtil.remove("nick", ctx);
        PrefUtil.remove("openid", ctx);
        PrefUtil.remove("islogin", ctx);
        PrefUtil.remove("snick", ctx);
    }

    /**
     * QQ、微信登录后，用QQ、微信的昵称、性别、故乡和头像初始化用户信息
     *
     * @param ctx         上下文
     * @param user        昵称、性别、故乡
     * @param headerImage QQ、微信头像地址
     * @param callBack    回调
     */
    public static void autoSetInfo(final Context ctx, final User user, final String headerImage,
                                   final InitUserCallBack callBack) {
        final String uid = getUid(ctx);
        final String skey = getSkey(ctx);
        // Both uid and skey are needed; otherwise only callBack.error is called and nothing is
        // sent.
        if (uid == null || skey == null) {
            callBack.error("登录超时,请重新登录!");
            return;
        }
        // The stored uid is put on user, so the callback's user carries it.
        user.setId(uid);
        // 参数 key1=value1&key2=value2...，值中不能含有 & 和 =
        String args = "uid=" + uid;
        // clean runs before the empty check, so a nick made only of &, = and spaces is left out of
        // the request.
        String nick = clean(user.getNick());
        if (!PubUtil.isEmpty(nick)) {
            // The cleaned value replaces the user's own, so the callback reports what was sent.
            user.setNick(nick);
            args += "&nick=" + Uri.encode(nick);
        }
        // -1 means no sex was given, so the parameter is omitted.
        if (user.getSex() != -1) {
            args += "&sex=" + user.getSex();
        }
        String home = clean(user.getHome());
        if (!PubUtil.isEmpty(home)) {
            user.setHome(home);
            args += "&home=" + Uri.encode(home);
        }
        HttpHelper helper = new HttpHelper(ctx);
        helper.setCallBack(new HttpCallBack() {
            @Override
            public void success(String result) {
                // Only the exact PubUtil.SUCCESS answer counts, and only then is the nick saved
                // locally.
                if (PubUtil.SUCCESS.equals(result)) {
                    if (!PubUtil.isEmpty(user.getNick())) {
                        PrefUtil.putString("nick", user.getNick(), ctx);
                    }
                    // 上传头像
                    if (PubUtil.isEmpty(headerImage)) {
                        // When there is no header image, success is reported with a null avatar
                        // url.
                        callBack.success(user, null);
                    } else {
                        uploadHeader(ctx, uid, skey, user, headerImage, callBack);
                    }
                } else {
                    callBack.error("更新个人信息失败,请稍后再试");
                }
            }

            @Override
            public void error(String error) {
                callBack.error("更新个人信息出错,请稍后再试");
            }
        });
        helper.post(ApiUrl.USER_INFO_EDIT, args, "skey=" + skey);
    }

    /**
     * 下载QQ、微信头像，再上传为自己的头像
     */
    private static void uploadHeader(final Context ctx, final String uid, final String skey,
                                     final User user, String headerImage, final InitUserCallBack callBack) {
        if (!PubUtil.hasSDCard()) {
            callBack.error("请插入SD卡");
            return;
        }
        // The file name is fixed, so two overlapping calls would overwrite each other's download.
        String savePath = PubUtil.getSDDir().toString() + "/upheader.jpg";
        // 删除以前的头像文件，避免断点续传接到旧文件上
        new File(savePath).delete();
        new File(savePath + ".tmp").delete();
        HttpHelper downHelper = new HttpHelper(ctx);
        downHelper.setDownBack(new HttpDownBack() {
            @Override
            public void success(File result) {
                // A download reported as successful may still leave no file. That case is treated
                // as failure.
                if (result == null || !result.exists()) {
                    callBack.error("下载头像失败");
                    return;
                }
                HttpHelper upHelper = new HttpHelper(ctx);
                upHelper.setCallBack(new HttpCallBack() {
                    @Override
                    public void success(String data) {
                        try {
                            JSONObject json = new JSONObject(data);
                            // The upload counts as done only when the JSON type is "Upload".
                            // Unparseable answers fall to the catch block and are reported as
                            // failures.
                            if ("Upload".equals(json.optString("type"))) {
                                String url = json.optString("url");
                                // 头像已更换，更新随机数
                                PubUtil.rmRandom(ctx);
                                callBack.success(user, url);
                            } else {
                                callBack.error("上传头像失败,请稍后再试");
                            }
                        } catch (Exception e) {
                            callBack.error("上传头像失败,请稍后再试");
                        }
                    }

                    @Override
                    public void error(String error) {
                        callBack.error("上传头像出错,请稍后再试");
                    }
                });
                // The uid goes in the path and the skey as an extra parameter, the same way as for
                // the info edit.
                upHelper.upload(ApiUrl.USER_UPLOAD_HEADER + "/" + uid, result, "skey=" + skey);
            }

            @Override
            public void error(String error) {
                callBack.error("下载头像失败");
            }
        });
        downHelper.download(headerImage, savePath);
    }

    /**
     * 去掉参数值中的 & 和 =
     */
    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        // For example, " a&b=c " becomes "abc".
        return value.replace("&", "").replace("=", "").trim();
    }
}
