package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ SDK (com.tencent.tauth), which is not served here. It plays the QQ app's side: a login is
 * answered on the main thread with the phone's QQ account (system property "qq.openid", default "qq_demo_user")
 * and a fresh access token; it keeps no session of its own.
 */
public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return false;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject values = new JSONObject();
                    values.put("openid", System.getProperty("qq.openid", "qq_demo_user"));
                    values.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                    listener.onComplete(values);
                } catch (Exception e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
