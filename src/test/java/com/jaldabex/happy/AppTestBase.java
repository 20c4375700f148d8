package com.jaldabex.happy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldabex.happy.activity.AuthActivity;
import com.jaldabex.happy.activity.MainActivity;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.Transfer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.StubServer;

/**
 * Runs the app's real screens in Robolectric against the stand-in server from stubs/ (started once, on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The counter plus nanoTime give each generated openid a distinct value within and across
     * runs.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    static {
        // The server is started only when happy.server is unset, so another server can be chosen
        // by that property. Port 0 takes any free port.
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
        // Gives up after 15000 ms. The main looper is idled on each pass because HTTP answers are
        // delivered there. The 20 ms sleep lets background threads progress.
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
            // Exceptions from the condition come out as RuntimeException; a timeout comes out as
            // AssertionError.
            throw new RuntimeException(e);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits for a toast with this text. */
    public static void waitToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so a matching toast that a later one replaced
                // never satisfies the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The app under test. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs a new QQ account in through AuthActivity and /user/login, as a user does; returns its uid. */
    public static String loginQQ() {
        return loginQQ("qq_test_" + ACCOUNTS.incrementAndGet() + "_" + System.nanoTime());
    }

    /**
     * Logs this phone in afresh (whoever was logged in is logged out first) with the QQ account openid, through
     * AuthActivity and /user/login as a user does (not from the 我的 tab); returns its uid.
     */
    public static String loginQQ(String openid) {
        // Clearing first makes getUid null until the new login lands; otherwise the wait below
        // would return at once with the old uid.
        LoginUtil.clearLogin(app());
        System.setProperty("qq.openid", openid);
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.btn_qq_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoginUtil.getUid(app()) != null;
            }
        });
        return LoginUtil.getUid(app());
    }

    /** The main screen, the guide already seen (a later start). */
    public static MainActivity openMain() {
        // is_guide set to true makes MainActivity skip the guide.
        PrefUtil.putBoolean("is_guide", true, app());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The class name of the activity the app started last, taken off the queue (null when it started none). */
    public static String startedClass() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The activity the app started last, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // No started activity, or one of another class, fails the test.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // The activity is built from the started intent, so its extras reach the activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of the TextView id on a screen. */
    public static String shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    /** The text of the TextView id inside a view, e.g. a list row (null when there is no view: a row off screen). */
    public static String shown(View view, int id) {
        // The view must exist and be a TextView, otherwise this throws.
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The jokes a list holds, in its order (headers, footers and a list without adapter give none). */
    public static List<Joke> rows(ListView lv) {
        List<Joke> jokes = new ArrayList<Joke>();
        // The adapter is checked on every pass. Header and footer items are not Joke objects, so
        // they are skipped.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) instanceof Joke) {
                jokes.add((Joke) lv.getAdapter().getItem(i));
            }
        }
        return jokes;
    }

    /** Waits for at least n rows in the list (exactly -n when n is negative); headers and footers are no rows. */
    public static void waitRows(final ListView lv, final int n) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (lv.getAdapter() == null) {
                    return false;
                }
                // For example, a count of 22 with one header and one footer gives c = 20, which
                // satisfies n = 20 and n = -20.
                int c = lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
                return n < 0 ? c == -n : c >= n;
            }
        });
    }

    /** The list's footer (XListView's 查看更多: a tap loads more). */
    public static View footer(ListView lv) {
        // The footer is taken to be the adapter's last position.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    /** The stand-in server as another phone or a browser sees it (POST when form is given). */
    public static String http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("happy.server") + path).openConnection();
        // Setting doOutput turns the request into a POST, even for an empty form; a null form
        // makes it a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // A non-2xx answer makes getInputStream throw rather than return the error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** All the text a view shows, for reading a screen. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, including children that are marked
        // visible.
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
