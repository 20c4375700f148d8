/*
 * Robolectric tests drive the app's launch and guide, the main screen's bottom bar and post
 * button, the home tab feeds and the 精华 day list through real views, clicks and touch events. Each
 * test builds activities, checks what they started or showed, and waits on asynchronous xUtils
 * answers through polling helpers of the base class. offline() replaces x's HttpManager with a
 * proxy that fails every request. Any test that installs it must put the real manager back, or
 * later requests in the same run fail too.
 */
package com.jaldabex.happy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.jaldabex.happy.activity.*;
import com.jaldabex.happy.adapter.EBaseAdapter;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.entity.Prime;
import com.jaldabex.happy.utils.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.x;

import java.lang.reflect.*;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.Callable;

/** Start and guide, the bottom bar and its post button, the home feeds, 精华. */
public class StartAndFeedTest extends AppTestBase {

    @Test
    public void firstStartShowsGuideThenMain() {
        // The intent mirrors a tap on the launcher icon. On a first start, MainActivity built with
        // setup() finishes itself instead of staying, and the assertion checks exactly that.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        assertTrue(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
        GuideActivity guide = next(GuideActivity.class);
        // Both keys default to false here, so the check fails unless the guide's start has written
        // true to each of them.
        assertTrue(PrefUtil.getBoolean("msg_alert", false, guide) && PrefUtil.getBoolean("save_progress", false, guide));
        // Three children in ll_guide match the three pages the loop below walks.
        assertEquals(3, ((LinearLayout) guide.findViewById(R.id.ll_guide)).getChildCount());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_pager);
        View point = guide.findViewById(R.id.iv_point), start = guide.findViewById(R.id.btn_start);
        int lastMargin = -1;
        for (int i = 0; i < 3; i++) {
            // With smoothScroll false the page changes without an animation, so the button and the
            // dot can be read right after the call.
            pager.setCurrentItem(i, false);
            // 开始体验 only on the last page; the red dot moves on
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, start.getVisibility());
            // lastMargin starts at -1, so page 0 passes even with a margin of 0. Each later page
            // must sit strictly further right: margins 0, 40, 80 pass, while 0, 40, 40 fail.
            int margin = ((RelativeLayout.LayoutParams) point.getLayoutParams()).leftMargin;
            assertTrue(margin > lastMargin);
            lastMargin = margin;
        }
        // Leaving the guide must start MainActivity, whose window text holds the home title.
        start.performClick();
        assertTrue(text(next(MainActivity.class).getWindow().getDecorView()).contains("开心小窝"));
        // later starts go straight to the main screen
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNull(startedClass());
        assertTrue(text(again.getWindow().getDecorView()).contains("开心小窝"));
    }

    @Test
    public void bottomBarAndPostButton() {
        MainActivity main = openMain();
        ViewPager content = (ViewPager) main.findViewById(R.id.vp_content);
        // The tabs are clicked in an order where every click changes the page. Tab i expects page
        // (i + 1) % 5: rb_fellow gives 1, rb_self gives 4, and rb_home ends on 0.
        int[] tabs = {R.id.rb_fellow, R.id.rb_collect, R.id.rb_msg, R.id.rb_self, R.id.rb_home};
        String[] titles = {"我的关注", "我的收藏", "我的消息", "个人中心", "开心小窝"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals((i + 1) % 5, content.getCurrentItem());
            assertTrue(text(content).contains(titles[i]));
        }
        // Clearing the recorded starts ensures the check below sees only what the post button
        // started, not what opening main did.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.rb_new).performClick();
        // When nobody is logged in, the post button sends the user to AuthActivity instead of
        // offering a post screen.
        assertEquals(AuthActivity.class.getName(), startedClass());
        // logged in, nick still 未设置: the hint
        Transfer.selfPager = null; // no 我的 login pending (static, may be left by another test)
        loginQQ();
        assertEquals("未设置", LoginUtil.getNick(main));
        main.findViewById(R.id.rb_new).performClick();
        assertEquals("您尚未设置昵称，请到个人信息里设置昵称", ShadowToast.getTextOfLatestToast());
        // After the nick hint, the pager stays on page 0, where the last tab click left it.
        assertEquals(0, content.getCurrentItem());
        // logged out, then in through 我的 (QQ fills the nick): the text/image choice
        LoginUtil.clearLogin(main);
        // A fresh MainActivity built after clearLogin shows the logged-out 我的 page with
        // rl_unlogin.
        final MainActivity main2 = openMain();
        main2.findViewById(R.id.rb_self).performClick();
        main2.findViewById(R.id.rl_unlogin).performClick();
        assertEquals(AuthActivity.class.getName(), startedClass());
        loginQQ();
        // The nick arrives asynchronously after the login started from 我的, so the test polls until
        // it is no longer 未设置.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !"未设置".equals(LoginUtil.getNick(main2));
            }
        });
        main2.findViewById(R.id.rb_new).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The first two items are joined into one string, so their order counts as well as their
        // text.
        assertEquals("文字图片", "" + shadowOf(choice).getItems()[0] + shadowOf(choice).getItems()[1]);
        shadowOf(choice).clickOnItem(0);
        assertEquals(TextGaoActivity.class.getName(), startedClass());
    }

    @Test
    public void homeFeeds() {
        // The real manager is kept so the finally block can restore it before the refresh below
        // needs working requests.
        HttpManager real = x.http();
        MainActivity main;
        // Only the first load of the home screen runs offline, so it fails and raises the error
        // toast.
        x.Ext.setHttpManager(offline());
        try {
            main = openMain();
            waitToast("加载数据错误");
        } finally {
            x.Ext.setHttpManager(real);
        }
        // The first home page's list got no rows from the failed load, so its sibling tv_empty is
        // visible.
        ListView lv = menuList(main, 0, R.id.lv_jokes);
        View empty = ((View) lv.getParent()).findViewById(R.id.tv_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick(); // the empty view refreshes
        // With the real manager back, the refresh from tapping the empty view fills 20 rows and
        // hides tv_empty.
        waitRows(lv, 20);
        assertEquals(View.GONE, empty.getVisibility());
        assertNewestFirst(rows(lv)); // more and refresh: PagingRulesTest
        String[] tabs = {"图片", "文字"};
        // 图片 and 文字 are home pages 1 and 2. On 文字 (t == 1) every row must have type "1", and on 图片
        // (t == 0) no row may.
        for (int t = 0; t < 2; t++) {
            clickTab(main, tabs[t]);
            ListView list = menuList(main, t + 1, R.id.lv_jokes);
            waitRows(list, 10);
            assertNewestFirst(rows(list));
            for (Joke j : rows(list)) assertEquals(t == 1, "1".equals(j.getType()));
        }
    }

    @Test
    public void primeDays() {
        MainActivity main = openMain();
        clickTab(main, "精华");
        // 精华 is home page 3, and its list shows days rather than jokes.
        ListView days = menuList(main, 3, R.id.lv_primes);
        waitRows(days, 2);
        @SuppressWarnings("unchecked")
        List<Prime> primes = ((EBaseAdapter<Prime>) ((HeaderViewListAdapter) days.getAdapter()).getWrappedAdapter()).datas;
        for (int i = 0; i < 2; i++) {
            Prime day = primes.get(i);
            // Days must come newest first by ct. The first day has nothing to compare with.
            assertTrue(i == 0 || day.getCt() < primes.get(i - 1).getCt());
            View row = days.getAdapter().getView(i + 1, null, days);
            // The row text starts with the date minus its first five characters, then the day's
            // joke count, each on its own line.
            assertTrue(text(row).startsWith(day.getDate().substring(5) + "\n" + day.getCount() + "\n"));
            // Position and id are both i + 1 because of the header row.
            days.performItemClick(row, i + 1, i + 1);
            PrimeActivity prime = next(PrimeActivity.class);
            assertEquals(day.getDate().substring(5) + "精选", ((TextView) prime.findViewById(R.id.tv_title)).getText().toString());
            final ListView jokes = (ListView) prime.findViewById(R.id.lv_jokes);
            waitRows(jokes, -day.getCount());
            assertNewestFirst(rows(jokes));
            // The pull refreshes the list. The header showing 上次更新 marks the refresh as done, and
            // the row count must still equal the day's count.
            pull(jokes);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(jokes.getAdapter().getView(0, null, jokes)).contains("上次更新");
                }
            });
            assertEquals(day.getCount(), rows(jokes).size());
            // Resetting toasts keeps the toast from the previous day's loop from satisfying the
            // wait below.
            ShadowToast.reset();
            // All of the day's jokes are already loaded, so asking for more gives 没有更多数据了 and the
            // count does not change.
            footer(jokes).performClick();
            waitToast("没有更多数据了");
            assertEquals(day.getCount(), rows(jokes).size());
        }
    }

    // helpers, PagingRulesTest uses them too

    /** Taps a title of the home TabPageIndicator. */
    static void clickTab(Activity main, String title) {
        // The indicator's first child is the row of tab views. Every child whose text equals the
        // title gets clicked.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) tabs.getChildAt(i).performClick();
        }
    }

    /** The list on the home ViewPager's page at pos (pages lie side by side). */
    static ListView menuList(Activity main, int pos, int id) {
        // Running queued main-looper work first makes the pages and their layout positions
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup home = (ViewGroup) main.findViewById(R.id.vp_home);
        for (int i = 0; i < home.getChildCount(); i++) {
            View page = home.getChildAt(i);
            // Pages lie side by side, so page pos starts at pos times the pager width: with a
            // width of 480, page 3 has left 1440. The id check skips pages that lack the list.
            if (page.getLeft() == pos * home.getWidth() && page.findViewById(id) != null) return (ListView) page.findViewById(id);
        }
        throw new AssertionError("no page " + pos);
    }

    static void assertNewestFirst(List<Joke> rows) {
        // ut must strictly decrease, so two rows with equal ut fail. Empty and one-row lists pass.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i).getUt() < rows.get(i - 1).getUt());
    }

    /** A finger pulls the list down from the top and lets go. */
    static void pull(ListView lv) {
        // All seven events share the down time t. Each one comes 20 ms later and 80 px lower than
        // the last, so the touch goes from y 20 down to y 500, where ACTION_UP is sent at i == 6.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, 20 + i * 80, 0);
            lv.dispatchTouchEvent(e);
            // The event is recycled after dispatch because MotionEvent.obtain takes it from a
            // shared pool.
            e.recycle();
        }
    }

    /** xUtils as on a phone without network: every request fails. */
    static HttpManager offline() {
        // Every method of the proxy takes its last argument as the callback, which suits xUtils
        // request methods whose final parameter is the callback.
        return (HttpManager) Proxy.newProxyInstance(HttpManager.class.getClassLoader(), new Class<?>[]{HttpManager.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        final Callback.CommonCallback<?> cb = (Callback.CommonCallback<?>) args[args.length - 1];
                        // The failure is posted to the main looper instead of being called at
                        // once, so it arrives later, like a real network error, with onError
                        // before onFinished.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                cb.onError(new ConnectException("offline"), false);
                                cb.onFinished();
                            }
                        });
                        // Callers get null instead of a handle to cancel the request with.
                        return null;
                    }
                });
    }
}
