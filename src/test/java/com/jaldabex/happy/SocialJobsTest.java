/*
 * Exercises the joke row buttons, QQ and WeChat logins, the 关注, 收藏 and 消息 tabs, the ads placed in
 * the feed with their download service, and the WeChat refresh broadcast. The helpers find views
 * the way the user sees them: feed opens the main screen and waits for its first row, tab checks a
 * bottom radio button and searches the view tree for the pager with the matching title, data
 * unwraps the list adapter to read Joke objects, and row returns the on-screen child for a data
 * position. Server state is read back over http to confirm the counts, profiles and avatars the
 * app sent.
 */
package com.jaldabex.happy;

import static com.jaldabex.happy.StartAndFeedTest.pull;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaldabex.happy.activity.AuthActivity;
import com.jaldabex.happy.activity.UserActivity;
import com.jaldabex.happy.adapter.EBaseAdapter;
import com.jaldabex.happy.entity.Cadver;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.receiver.AppRegister;
import com.jaldabex.happy.service.DownService;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Joke row actions, QQ/WeChat login, the 关注/收藏/消息 tabs, feed ads, WeChat registration. */
public class SocialJobsTest extends AppTestBase {
    /** The main screen with the 首页 feed shown. */
    static ListView feed() {
        ListView lv = (ListView) openMain().findViewById(R.id.lv_jokes);
        // Waits until the first data row has been laid out on screen.
        waitFor(() -> row(lv, 0) != null);
        return lv;
    }

    /** Switches the bottom bar to a tab; the pager titled title (title bar and content). */
    static View tab(ListView feed, int rb, String title) {
        View root = feed.getRootView(); // the feed leaves the window when its page is let go
        ((RadioGroup) root.findViewById(R.id.rg_group)).check(rb);
        return pager(root, title);
    }

    /**
     * Depth-first from v. A view is returned when its subtree holds an fl_content and the first
     * tv_title findViewById finds there reads title. Parents are tested before children, so the
     * search narrows downward until the first title found is the wanted one. Returns null when no
     * view matches.
     */
    static View pager(View v, String title) {
        View t = v.findViewById(R.id.tv_title);
        if (v.findViewById(R.id.fl_content) != null && t != null && title.contentEquals(((TextView) t).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = pager(((ViewGroup) v).getChildAt(i), title);
            if (f != null) return f;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static EBaseAdapter<Joke> data(ListView lv) {
        // The ListView wraps the app's EBaseAdapter in a HeaderViewListAdapter for its header and
        // footer; this unwraps it to reach the Joke data.
        return (EBaseAdapter<Joke>) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    /** The row as the list shows it (null off screen or not loaded). */
    static View row(ListView lv, int pos) {
        // Maps each laid-out child back to its adapter position. Header views shift positions, so
        // data position pos sits at pos plus getHeaderViewsCount. A pos beyond the loaded data
        // stops the loop before any lookup and gives null.
        for (int i = 0; pos < ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() && i < lv.getChildCount(); i++)
            if (lv.getPositionForView(lv.getChildAt(i)) == pos + lv.getHeaderViewsCount()) return lv.getChildAt(i);
        return null;
    }

    /**
     * The row must be on screen, since row returns null otherwise.
     */
    static void tap(ListView lv, int pos, int id) { row(lv, pos).findViewById(id).performClick(); }

    @Test
    public void rowActionsLikeCollectFollowShareAndNick() {
        ListView lv = feed();
        // The first tap while logged out must open AuthActivity in place of liking.
        tap(lv, 0, R.id.tv_zan);
        next(AuthActivity.class);
        loginQQ("qq_t2_row_" + System.nanoTime());
        Joke j0 = data(lv).getData(0), j1 = data(lv).getData(1);
        // Counts are taken before the taps so the shown values can be checked as old plus one.
        int zan = j0.getZan(), sha = j1.getSha();
        tap(lv, 0, R.id.tv_zan);
        waitToast("点赞成功!");
        // Once liked, the zan view loses its click listener; the wait uses this to know the row
        // has been redrawn.
        waitFor(() -> !row(lv, 0).findViewById(R.id.tv_zan).hasOnClickListeners());
        assertEquals(zan + 1 + "", shown(row(lv, 0), R.id.tv_zan));
        tap(lv, 1, R.id.btn_collect);
        waitToast("收藏陈功!");
        waitFor(() -> "已收藏".equals(shown(row(lv, 1), R.id.btn_collect)));
        tap(lv, 0, R.id.tv_fellow);
        waitToast("关注成功!");
        waitFor(() -> "已关注".equals(shown(row(lv, 0), R.id.tv_fellow)));
        tap(lv, 1, R.id.btn_share);
        // The share tap starts a chooser, and the send intent sits in its EXTRA_INTENT with a link
        // ending in /share/ and the joke's oid.
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/" + j1.getOid()));
        waitFor(() -> ("分享 " + (sha + 1)).equals(shown(row(lv, 1), R.id.tv_share)));
        tap(lv, 1, R.id.tv_nick);
        assertEquals(j1.getUid(), next(UserActivity.class).getIntent().getStringExtra("uid"));
        // Changing the Joke object and calling getView binds a fresh row, so the click carries the
        // new nick.
        j1.setNick("小-王"); // a nick with a hyphen
        data(lv).getView(1, null, lv).findViewById(R.id.tv_nick).performClick();
        assertEquals("小-王", next(UserActivity.class).getIntent().getStringExtra("nick"));
    }

    @Test
    public void loginWithQQAndWeChatFromTheSelfTabFillsTheProfile() throws Exception {
        for (String way : new String[] {"qq", "wx"}) {
            LoginUtil.clearLogin(app());
            String openid = way + "_t2_" + System.nanoTime();
            // The openid property name is qq.openid or wx.openid, according to the way of login.
            System.setProperty(way + ".openid", openid);
            View root = feed().getRootView();
            ((RadioGroup) root.findViewById(R.id.rg_group)).check(R.id.rb_self);
            root.findViewById(R.id.rl_unlogin).performClick();
            next(AuthActivity.class).findViewById("qq".equals(way) ? R.id.btn_qq_login : R.id.btn_wx_login).performClick();
            if ("wx".equals(way)) next(WXEntryActivity.class);
            // Both conditions are polled together before the stored login is read.
            waitFor(() -> LoginUtil.getUid(app()) != null && Transfer.selfPager == null);
            String uid = LoginUtil.getUid(app()), nick = LoginUtil.getNick(app());
            // One concatenated assert: the stored type is the way, the stored openid is this one,
            // an skey exists, and the nick starts with 网友.
            assertEquals(way + openid + true + true, PrefUtil.getString("type", "", app()) + PrefUtil.getString("openid", "", app())
                    + (LoginUtil.getSkey(app()) != null) + nick.startsWith("网友"));
            // (?s) lets . match newlines, so the nick line and the 性别 : 男 line may have other
            // lines between them.
            waitFor(() -> text(root.findViewById(R.id.rl_login)).matches("(?s).*" + nick + "\n.*性别 : 男.*"));
            JSONObject info = new JSONObject(http("/user/info/" + uid, null));
            assertEquals("广东-深圳 1", info.getString("home") + " " + info.getInt("sex"));
            // The avatar stored under the uid must be the same as the one fetched for the openid.
            assertEquals(http("/header1024/" + openid, null), http("/header1024/" + uid, null));
        }
    }

    @Test
    public void followTabListsJokesOfFollowedUsers() {
        ListView lv = feed();
        // Switching to 关注 while logged out starts AuthActivity, which the next line consumes.
        ListView fl = tab(lv, R.id.rb_fellow, "我的关注").findViewById(R.id.lv_jokes);
        next(AuthActivity.class);
        pull(fl); // logged out, a pull asks for the login too; the list still refreshes after it
        next(AuthActivity.class);
        loginQQ("qq_t2_fellow_" + System.nanoTime());
        // The uid of the first feed joke, whose author is about to be followed.
        String did = data(lv).getData(0).getUid();
        tap(lv, 0, R.id.tv_fellow);
        waitToast("关注成功!");
        // Tapping the empty view reloads the list after the follow.
        fl.getEmptyView().performClick();
        waitFor(() -> data(fl).getCount() > 0);
        // A full first page of 20 means there may be more, so the footer loads the next page.
        if (data(fl).getCount() == 20) {
            footer(fl).performClick();
            waitFor(() -> data(fl).getCount() > 20);
        }
        for (int i = 0; i < data(fl).getCount(); i++) {
            assertEquals(did, data(fl).getData(i).getUid());
            // Every row belongs to the followed user, with ct strictly falling down the list.
            assertTrue(i == 0 || data(fl).getData(i).getCt() < data(fl).getData(i - 1).getCt());
        }
    }

    @Test
    public void collectTabPagesByTimeOfCollecting() {
        String openid = "qq_t2_collect_" + System.nanoTime();
        loginQQ(openid);
        ListView lv = feed();
        // Loads the feed's second page, so that more than 20 rows are present.
        footer(lv).performClick();
        waitFor(() -> data(lv).getCount() > 20);
        for (int i = 0; i <= 20; i++) { // the newest joke first: collected first, listed last
            int toasts = ShadowToast.shownToastCount();
            data(lv).getView(i, null, lv).findViewById(R.id.btn_collect).performClick();
            // Each collect must produce a new toast before the next row is tapped.
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("收藏陈功!", ShadowToast.getTextOfLatestToast());
        }
        LoginUtil.clearLogin(app()); // logged out, the tab and a pull ask for the login; a pull after it loads
        ListView cl = tab(lv, R.id.rb_collect, "我的收藏").findViewById(R.id.lv_jokes);
        next(AuthActivity.class);
        pull(cl);
        next(AuthActivity.class);
        loginQQ(openid);
        pull(cl);
        // Collecting feed rows 0 to 20 in order and listing the newest collection first puts feed
        // row 20 at position 0 of the first page of 20.
        waitFor(() -> data(cl).getCount() == 20);
        assertEquals(data(lv).getData(20).getOid(), data(cl).getData(0).getOid());
        footer(cl).performClick();
        waitFor(() -> data(cl).getCount() == 21 && row(cl, 0) != null);
        // The 21st entry, on the second page, is feed row 0, the first one collected.
        assertEquals(data(lv).getData(0).getOid(), data(cl).getData(20).getOid());
        String zan = shown(row(cl, 0), R.id.tv_zan);
        tap(cl, 0, R.id.tv_zan);
        waitToast("点赞成功!");
        // A like from the 收藏 tab must raise that row's count by one, as in the feed.
        waitFor(() -> (Integer.parseInt(zan) + 1 + "").equals(shown(row(cl, 0), R.id.tv_zan)));
    }

    @Test
    public void messagesTabShowsFollowsByOthersOnRefresh() {
        // Logs in as A and keeps A's openid, so A can log in again after B.
        String a = loginQQ("qq_t2_msgA_" + System.nanoTime()), openA = System.getProperty("qq.openid");
        View msgs = tab(feed(), R.id.rb_msg, "我的消息");
        ListView ml = msgs.findViewById(R.id.lv_msgs);
        loginQQ("qq_t2_msgB_" + System.nanoTime());
        // User B opens A's page directly, with explicit uid and nick extras, and follows A.
        Intent page = new Intent(app(), UserActivity.class).putExtra("uid", a).putExtra("nick", "未设置");
        Robolectric.buildActivity(UserActivity.class, page).setup().get().findViewById(R.id.tv_fellow).performClick();
        waitToast("关注陈功!");
        // Logs back in as A, with the same openid and so the same account.
        loginQQ(openA);
        TextView refresh = msgs.findViewById(R.id.btn_menu);
        assertEquals("刷新", refresh.getText().toString());
        refresh.performClick();
        // After 刷新 there is exactly one message row, and it is laid out.
        waitFor(() -> ((HeaderViewListAdapter) ml.getAdapter()).getWrappedAdapter().getCount() == 1 && row(ml, 0) != null);
        assertTrue(text(row(ml, 0)).contains("关注了你"));
    }

    @Test
    public void everyNineteenthRowShowsAnAdThatDownloadsAndInstalls() throws Exception {
        ListView lv = feed();
        // Waits for the ad list to arrive before any row is checked for an ad.
        waitFor(() -> Transfer.cadvers != null);
        // Row 18 has no ad, row 19 shows the first ad, and row 38 shows the second, so the ad
        // slots checked come every 19 rows.
        assertEquals(View.GONE, data(lv).getView(18, null, lv).findViewById(R.id.rl_adver).getVisibility());
        View ad = data(lv).getView(19, null, lv).findViewById(R.id.rl_adver);
        Cadver c = Transfer.cadvers.get(0);
        assertTrue(ad.getVisibility() == View.VISIBLE && text(ad).contains(c.getTitle()));
        footer(lv).performClick();
        waitFor(() -> data(lv).getCount() > 38);
        View ad2 = data(lv).getView(38, null, lv).findViewById(R.id.rl_adver); // the second ad slot, the second ad
        assertTrue(text(ad2).contains(Transfer.cadvers.get(1).getTitle()));
        ad.performClick();
        // The tap toasts the start of the download and shows the ad's download count raised by
        // one.
        assertEquals("开始下载" + c.getTitle(), ShadowToast.getTextOfLatestToast());
        assertTrue(text(ad).contains(c.getCount() + 1 + "人已下载"));
        Intent down = shadowOf(app()).getNextStartedService();
        ad2.performClick(); // two downloads at once (this one fails and keeps its notification): each keeps its own title
        // The second service start gets its url changed to one the server cannot serve.
        Intent down2 = shadowOf(app()).getNextStartedService().putExtra("url", Transfer.cadvers.get(1).getUrl() + ".gone");
        // One service instance receives both starts, with start ids 1 and 2.
        Robolectric.buildService(DownService.class, down).create().startCommand(0, 1).withIntent(down2).startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getAllNotifications().get(0).contentView);
        // Runs main-looper tasks one at a time until at most one notification remains, failing
        // after 15 seconds. Each pass checks that every live notification still shows its own
        // download's title.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(nm).size() > 1; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (Intent d : new Intent[] {down, down2}) {
                Notification n = shadowOf(nm).getNotification(d.getIntExtra("nid", 0));
                assertTrue(n == null || text(n.contentView.apply(app(), new FrameLayout(app()))).contains(d.getStringExtra("title")));
            }
        }
        // The finished download asks the system to install a non-empty package file.
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        // The server's count for the first ad must rise by one after the download.
        waitFor(() -> new JSONObject(http("/user/cadver/list", null)).getJSONArray("data").getJSONObject(0).getInt("count") == c.getCount() + 1);
        // A start with a null intent only has to return without throwing.
        Robolectric.buildService(DownService.class).create().get().onStartCommand(null, 0, 3); // restarted without its intent
    }

    @Test
    public void weChatRefreshBroadcastReachesAppRegister() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // The first receiver registered for WeChat's refresh action must be AppRegister.
        assertTrue(shadowOf(app()).getReceiversForIntent(refresh).get(0) instanceof AppRegister);
        app().sendBroadcast(refresh);
        waitFor(() -> true);
    }
}
