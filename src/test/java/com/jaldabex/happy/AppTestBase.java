package com.jaldabex.happy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldabex.happy.activity.AuthActivity;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.Transfer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.StubServer;

/**
 * Runs the app's real screens in Robolectric against the stand-in server from stubs/ (started once, on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    static {
        if (System.getProperty("happy.server") == null) {
            try {
                StubServer server = StubServer.start(0, "stubs/data.json");
                System.setProperty("happy.server", "http://127.0.0.1:" + server.getPort());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The phone has its SD card in (Robolectric's default is none); no app-wide static is left by another test. */
    @Before
    public void freshPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AuthActivity.mWxApi = null;
        AuthActivity.mTencent = null;
        Transfer.selfPager = null;
        Transfer.fellowItemAdapter = null;
        Transfer.cadvers = null;
    }

    /** Idles the main looper until the condition holds (the app's answers arrive there). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for a toast with this text. */
    public static void waitToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Logs a new QQ account in through AuthActivity and /user/login, as a user does; returns its uid. */
    public static String loginQQ() {
        System.setProperty("qq.openid", "qq_test_" + ACCOUNTS.incrementAndGet() + "_" + System.nanoTime());
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.btn_qq_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoginUtil.getUid(RuntimeEnvironment.getApplication()) != null;
            }
        });
        return LoginUtil.getUid(RuntimeEnvironment.getApplication());
    }

    /** The activity the app started last, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** All the text a view shows, for reading a screen. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
