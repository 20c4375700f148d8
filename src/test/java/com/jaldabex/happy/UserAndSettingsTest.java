/*
 * Robolectric tests cover a user's profile page, that user's post and 精华 lists, a followed user's
 * posts with unfollowing, the settings screen with cache clearing, the update download and logout,
 * and the suggestion form. Several tests first check that acting without a login opens
 * AuthActivity, then log in with loginQQ and repeat. Asynchronous server answers are awaited by
 * polling through waitFor, waitToast and waitRows. Static state such as Transfer.selfPager is
 * reset where a late callback from an earlier test could undo this test's login.
 */
package com.jaldabex.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldabex.happy.activity.AuthActivity;
import com.jaldabex.happy.activity.FellowActivity;
import com.jaldabex.happy.activity.JokeActivity;
import com.jaldabex.happy.activity.MainActivity;
import com.jaldabex.happy.activity.SetupActivity;
import com.jaldabex.happy.activity.SuggestActivity;
import com.jaldabex.happy.activity.UserActivity;
import com.jaldabex.happy.adapter.FellowItemAdapter;
import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.service.UpdateService;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.widget.UpdateDialog;
import com.jaldabex.happy.widget.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** A user's page, their posts, a followed user's posts, settings, suggestion. */
public class UserAndSettingsTest extends AppTestBase {

    /**
     * Keeps only the digits of the shown text, so "人气 12" gives 12. Text with no digits at all
     * makes parseInt throw NumberFormatException.
     */
    static int num(Activity a, int id) {
        return Integer.parseInt(shown(a, id).replaceAll("\\D", ""));
    }

    static void waitMatch(final View tv, final String regex) {
        // String.matches must match the whole text, so a partial match keeps the wait going.
        waitFor(() -> ((TextView) tv).getText().toString().matches(regex));
    }

    /** UserActivity as a joke row's nick opens it, once the user's info has arrived. */
    static UserActivity openUser(String uid, String nick) {
        Intent in = new Intent(app(), UserActivity.class).putExtra("uid", uid).putExtra("nick", nick);
        UserActivity ua = Robolectric.buildActivity(UserActivity.class, in).setup().get();
        // tv_tiezi reads "帖子" plus a number only once the user's info has loaded, and that is what
        // this helper waits for.
        waitMatch(ua.findViewById(R.id.tv_tiezi), "帖子 \\d+");
        return ua;
    }

    @Test
    public void userPage() {
        // When nobody is logged in, tapping 人气 on a user page opens AuthActivity.
        openUser("u2", "爱笑的小美").findViewById(R.id.tv_hot).performClick();
        assertEquals(AuthActivity.class.getName(), startedClass());
        loginQQ();
        UserActivity ua = openUser("u2", "爱笑的小美");
        String screen = text(ua.getWindow().getDecorView());
        // The full screen text serves as the failure message, so a failed check shows what was
        // actually on screen.
        assertTrue(screen, screen.contains("爱笑的小美\n") && screen.contains("V3\n") && screen.contains("女\n"));
        int hot = num(ua, R.id.tv_hot_text), fans = num(ua, R.id.tv_fellow_text);
        ua.findViewById(R.id.tv_hot).performClick();
        waitToast("增加人气成功!");
        // The counts are read before the taps so the expected text can be built: a popularity of 7
        // expects "人气 8" followed by the button's "已加过".
        assertEquals("人气 " + (hot + 1) + "已加过", shown(ua, R.id.tv_hot_text) + shown(ua, R.id.tv_hot));
        ua.findViewById(R.id.tv_fellow).performClick();
        waitToast("关注陈功!");
        assertEquals("关注 " + (fans + 1) + "已关注", shown(ua, R.id.tv_fellow_text) + shown(ua, R.id.tv_fellow));
        ua.findViewById(R.id.rl_tiezi).performClick();
        assertEquals("爱笑的小美 帖子", shown(next(JokeActivity.class), R.id.tv_title));
        ua.findViewById(R.id.rl_jing).performClick();
        assertEquals("爱笑的小美 精华", shown(next(JokeActivity.class), R.id.tv_title));
        assertEquals("未知", shown(openUser("u4", "冷笑话大全"), R.id.tv_sex_value));
    }

    @Test
    public void userPostsRefreshAndMore() {
        // The type extra picks the list JokeActivity loads. userPage shows that tiezi gives the 帖子
        // list and jing the 精华 list.
        Intent in = new Intent(app(), JokeActivity.class).putExtra("uid", "u1").putExtra("nick", "段子手小王")
                .putExtra("type", "tiezi");
        XListView lv = (XListView) Robolectric.buildActivity(JokeActivity.class, in).setup().get()
                .findViewById(R.id.lv_jokes);
        // The expected counts follow the list: the first load, one more page from the footer, then
        // a refused request that leaves the count unchanged.
        waitRows(lv, -20);
        footer(lv).performClick();
        waitRows(lv, -22);
        footer(lv).performClick();
        waitToast("没有更多数据了");
        waitRows(lv, -22);
        // autoRefresh reloads from the start, so the list falls back to the first-page count
        // instead of keeping 22.
        lv.autoRefresh();
        waitRows(lv, -20);
        // Reusing the intent with type jing builds a second JokeActivity for the same user's 精华
        // list.
        in.putExtra("type", "jing");
        waitRows((ListView) Robolectric.buildActivity(JokeActivity.class, in).setup().get().findViewById(R.id.lv_jokes), -5);
    }

    @Test
    public void followedUserPostsAndUnfollow() {
        loginQQ();
        UserActivity ua = openUser("u4", "冷笑话大全");
        // The fan count is taken before following, so it can be compared once the follow is
        // undone.
        int fans = num(ua, R.id.tv_fellow_text);
        ua.findViewById(R.id.tv_fellow).performClick();
        waitToast("关注陈功!");
        // A bare host activity holds an XListView and a FellowItemAdapter with one followed user,
        // standing in for a row of the followed-users list.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = new XListView(host);
        host.setContentView(list);
        Fellow row = new Fellow();
        row.setUid("u4");
        row.setNick("冷笑话大全");
        FellowItemAdapter adapter = new FellowItemAdapter(host, new ArrayList<Fellow>(Collections.singletonList(row)), list);
        list.setAdapter(adapter);
        // The click uses position 1 and id 0, as for the first row after a header.
        list.performItemClick(adapter.getView(0, null, list), 1, 0);
        FellowActivity fa = next(FellowActivity.class);
        assertEquals("冷笑话大全的帖子", shown(fa, R.id.tv_title));
        waitRows((ListView) fa.findViewById(R.id.lv_jokes), -9);
        fa.findViewById(R.id.tv_cancel).performClick();
        // Cancelling the dialog must leave the followed user in the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(1, adapter.getCount());
        fa.findViewById(R.id.tv_cancel).performClick();
        // Confirming unfollows the user: the toast appears, the adapter's count drops to 0, and
        // FellowActivity finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitToast("取消关注成功");
        assertEquals(0, adapter.getCount());
        assertTrue(fa.isFinishing());
        ua = openUser("u4", "冷笑话大全");
        // Reopening the page shows the fan count back at its value from before the follow.
        assertEquals("关注 " + fans + "+", shown(ua, R.id.tv_fellow_text) + shown(ua, R.id.tv_fellow));
    }

    @Test
    public void settings() throws Exception {
        Transfer.selfPager = null; // left by an earlier test: its late login callback would clear ours
        loginQQ();
        PrefUtil.putBoolean("is_guide", true, app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_self).performClick();
        ((TextView) main.findViewById(R.id.tv_hot)).setText(""); // the layout's own "人气 : 0" is no answer yet
        waitMatch(main.findViewById(R.id.tv_hot), "人气 : \\d+");
        // A 4096-byte file in the cache directory gives the cache size something to count. The
        // label must read like 4.00KB, with two decimals.
        FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "cached.bin"));
        out.write(new byte[4096]);
        out.close();
        main.findViewById(R.id.rl_setup).performClick();
        SetupActivity setup = next(SetupActivity.class);
        assertTrue(shown(setup, R.id.tv_cache), shown(setup, R.id.tv_cache).matches("\\d+\\.\\d\\dKB"));
        setup.findViewById(R.id.tv_cache).performClick();
        // The toast and the new label are joined, so the check needs 清除成功 followed by 0K.
        assertEquals("清除成功0K", ShadowToast.getTextOfLatestToast() + shown(setup, R.id.tv_cache));
        setup.findViewById(R.id.tb_message).performClick();
        assertEquals("消息提醒已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(PrefUtil.getBoolean("msg_alert", false, app()));
        setup.findViewById(R.id.tv_about).performClick();
        assertEquals("关于小窝", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        setup.findViewById(R.id.tv_version).performClick();
        // The version check answers asynchronously, so the test polls until the latest dialog is
        // an UpdateDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("新增精华频道"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("开始下载新版本", ShadowToast.getTextOfLatestToast());
        // started without the controller's idle, so the download's first progress cannot reach the notification before it is read
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their text
        // can be read.
        View note = shadowOf(nm).getNotification(UpdateService.NOTIF_ID).contentView.apply(app(), new FrameLayout(app()));
        assertTrue(text(note).contains("进度 0%"));
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda store the started intent, since a lambda can
        // capture only effectively final locals.
        waitFor(() -> (install[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file handed to the installer must hold the whole download: 64 * 1024, which is 65536
        // bytes.
        assertEquals(64 * 1024, new File(install[0].getData().getPath()).length());
        // The progress notification is gone once the install intent has been sent.
        assertNull(shadowOf(nm).getNotification(UpdateService.NOTIF_ID));
        // The test passes as long as onStartCommand returns without throwing on the null intent.
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 2); // restarted without its intent

        // Logging out clears the uid, returns the already built MainActivity's 我的 page to
        // rl_unlogin, and closes settings.
        setup.findViewById(R.id.btn_exit).performClick();
        assertNull(LoginUtil.getUid(app()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_unlogin).getVisibility());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void suggestion() {
        Robolectric.buildActivity(SuggestActivity.class).setup().get().findViewById(R.id.btn_submit).performClick();
        assertEquals(AuthActivity.class.getName(), startedClass());
        loginQQ();
        SuggestActivity sa = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        // Tapping tv_submit with empty fields fails the contact check first.
        sa.findViewById(R.id.tv_submit).performClick();
        assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) sa.findViewById(R.id.et_contact)).setText("qq 123456");
        ((EditText) sa.findViewById(R.id.et_suggest)).setText("希望能多一些图片&动图帖子，谢谢小窝");
        // With both fields filled, the submit posts the suggestion, and the test ends on the
        // success toast and the activity finishing.
        sa.findViewById(R.id.btn_submit).performClick();
        waitToast("提交成功");
        assertTrue(sa.isFinishing());
    }
}
