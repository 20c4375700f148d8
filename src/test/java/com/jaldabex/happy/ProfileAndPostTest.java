/*
 * Drives the 我的 tab, the profile editor, the posting screens and the own-posts list through
 * Robolectric, and checks the visible text, toasts and started activities. The static helpers open
 * the main screen on the 我的 tab, log in through it with a QQ openid passed as a system property,
 * poll until some text shows, fetch the newest dialog after idling the main looper, and answer the
 * album or camera request an activity has just made. PostRulesTest imports these helpers
 * statically. Most tests log in with a System.nanoTime openid, so their post lists hold only what
 * the test itself adds. Several steps depend on order: a picker request must be answered before
 * the crop screen is built from the next request, and the HTTP manager must be restored after the
 * offline upload.
 */
package com.jaldabex.happy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.jaldabex.happy.activity.*;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.utils.LoginUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.widget.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.HttpManager;
import org.xutils.x;

import java.io.*;
import java.util.concurrent.Callable;

/** The 我的 tab, editing one's profile, posting, one's own posts. */
public class ProfileAndPostTest extends AppTestBase {
    /**
     * Toast that ends every accepted post. postsTextAndImagesForReview waits for it after each of
     * its three posts, and PostRulesTest reuses it.
     */
    static final String REVIEW = "发表成功,请等待后台审核!";

    /** The main screen (guide already seen) on its 我的 tab. */
    static MainActivity openSelfTab() {
        MainActivity main = openMain();
        // Switches the bottom bar to 我的. Callers then find rl_unlogin, rl_login and the tab's
        // entries in this same activity.
        main.findViewById(R.id.rb_self).performClick();
        return main;
    }

    /** Logs in through the 我的 tab's login entry (a new account takes QQ's nick, sex and home); returns the uid. */
    static String loginFromSelfTab(MainActivity main, String openid) {
        // Set before the QQ button is pressed so that this login uses the given openid. A fresh
        // openid gives a new account.
        System.setProperty("qq.openid", openid);
        main.findViewById(R.id.rl_unlogin).performClick();
        next(AuthActivity.class).findViewById(R.id.btn_qq_login).performClick();
        // The tab shows 性别 : 男 only once the new account's profile, copied from QQ, has loaded, so
        // this wait marks the end of the login.
        waitShows(main, "性别 : 男");
        // Cleared only after the wait, so the property applies to this one login.
        System.clearProperty("qq.openid");
        return LoginUtil.getUid(main);
    }

    /**
     * Searches the text gathered from the whole decor view, so a match can come from any view in
     * the activity window; it does not tell which view holds s.
     */
    static boolean shows(Activity a, String s) {
        return text(a.getWindow().getDecorView()).contains(s);
    }

    /**
     * Polls shows through waitFor, so text that appears only after a network answer still passes.
     */
    static void waitShows(final Activity a, final String s) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(a, s);
            }
        });
    }

    static Dialog dialog() {
        // Idling the main looper first runs pending click handlers, so the dialog that the last
        // click opened is the latest one when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the album or camera request the activity just made; returns the request it makes next. */
    static Intent answer(Activity a, Intent data) {
        // getNextStartedActivityForResult takes the recorded request off the queue. The first call
        // therefore gets the album or camera request, and the second gets the crop request that
        // the result handler started; swapping the calls would pair the wrong requests.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** An image file on the SD card, as the album hands it over. */
    static Uri albumImage(String name) {
        File f = new File(PubUtil.getSDDir(), name);
        // Saves a blank 300x200 bitmap through the app's own bitMapToImage and asserts that the
        // save worked, so the returned Uri names a real image file.
        assertTrue(PubUtil.bitMapToImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), f.getPath()));
        return Uri.fromFile(f);
    }

    /** Taps the 我的 tab's 刷新 (the title bar's menu button). */
    static void refreshSelfTab(MainActivity main) {
        // The menu button is not inside rl_login, so the loop climbs from rl_login to the first
        // ancestor whose subtree contains btn_menu, and clicks the button found there.
        View title = main.findViewById(R.id.rl_login);
        while (title.findViewById(R.id.btn_menu) == null) {
            title = (View) title.getParent();
        }
        title.findViewById(R.id.btn_menu).performClick();
    }

    /**
     * textOrImage is the item index in the chooser that rb_new opens: 0 leads to TextGaoActivity
     * and 1 to ImageGaoActivity, as the callers' next calls expect.
     */
    static void startPost(MainActivity main, int textOrImage) {
        main.findViewById(R.id.rb_new).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(textOrImage);
    }

    @Test
    public void selfTabShowsTheUserAndLeadsToItsScreens() {
        MainActivity main = openSelfTab();
        // Before login only the 点击登录 block is shown.
        assertTrue(main.findViewById(R.id.rl_unlogin).isShown());
        // A nanoTime openid makes a brand-new account, which is why 人气 : 0 and 窝龄 : 0天 must hold.
        String uid = loginFromSelfTab(main, "qq_self_" + System.nanoTime());
        for (String s : new String[] {LoginUtil.getNick(main), "人气 : 0", "窝龄 : 0天", "等级", "粉丝", "投稿", "精华"}) {
            assertTrue(s, shows(main, s));
        }
        main.findViewById(R.id.rl_zone).performClick();
        UserActivity zone = next(UserActivity.class);
        waitShows(zone, LoginUtil.getNick(main));
        // Adding 人气 from one's own zone page and then tapping 刷新 on the tab must raise the shown
        // count from 0 to 1.
        zone.findViewById(R.id.tv_hot).performClick();
        waitToast("增加人气成功!");
        refreshSelfTab(main);
        waitToast("刷新中...");
        waitShows(main, "人气 : 1");

        // The two arrays are paired by index: entries[i] must start screens[i].
        int[] entries = {R.id.tv_edit, R.id.rl_setup, R.id.rl_suggest, R.id.rl_tougao};
        Class<?>[] screens = {SelfActivity.class, SetupActivity.class, SuggestActivity.class, MegaoActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // asSubclass turns the Class<?> element into the Activity class type that next takes.
            next(screens[i].asSubclass(Activity.class));
        }
        // 投稿 and 精华 both open JokeActivity and differ only in their extras: type tiezi, or type
        // jing together with the user's uid.
        main.findViewById(R.id.ll_tougao).performClick();
        assertEquals("tiezi", next(JokeActivity.class).getIntent().getStringExtra("type"));
        main.findViewById(R.id.ll_jing).performClick();
        JokeActivity jing = next(JokeActivity.class);
        assertEquals(uid, jing.getIntent().getStringExtra("uid"));
        assertEquals("jing", jing.getIntent().getStringExtra("type"));

        // the tab still shows 点击登录 while the user logs in elsewhere: 刷新 brings up the logged-in tab
        LoginUtil.clearLogin(main);
        // A second main screen opens logged out, so its tab starts on 点击登录. loginQQ then logs in
        // without touching this screen, and only 刷新 can bring the new state in.
        MainActivity other = openSelfTab();
        loginQQ();
        refreshSelfTab(other);
        // 性别 : 未设置 shows because a loginQQ account has no sex set, unlike one made through
        // loginFromSelfTab.
        waitShows(other, "性别 : 未设置");
        assertTrue(other.findViewById(R.id.rl_login).isShown());
        assertFalse(other.findViewById(R.id.rl_unlogin).isShown());
    }

    @Test
    public void editProfileSavesItAndChangesTheAvatar() {
        // The returned uid makes the nick 小窝 plus uid unique to this run.
        String uid = loginQQ();
        MainActivity main = openSelfTab();
        waitShows(main, "性别 : 未设置");
        main.findViewById(R.id.tv_edit).performClick();
        SelfActivity self = next(SelfActivity.class);
        waitShows(self, "未设置");
        self.findViewById(R.id.tv_nick).performClick();
        ((EditText) dialog().findViewById(R.id.et_nick)).setText("小窝" + uid);
        dialog().findViewById(R.id.btn_save).performClick();
        waitShows(self, "小窝" + uid);
        self.findViewById(R.id.tv_sex).performClick();
        dialog().findViewById(R.id.rb_sex_girl).performClick();
        dialog().findViewById(R.id.btn_save).performClick();
        self.findViewById(R.id.tv_birth).performClick();
        // The month in updateDate counts from zero, so (1990, 2, 5) is read back later as
        // 1990-03-05.
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        self.findViewById(R.id.tv_home).performClick();
        NumberPicker prov = (NumberPicker) dialog().findViewById(R.id.address_picker_province);
        prov.setValue(6); // the user spins the wheel to 广东
        // setValue does not notify the listener, so the test fires onValueChange itself (old 0,
        // new 6) to make the city list follow the province.
        shadowOf(prov).getOnValueChangeListener().onValueChange(prov, 0, 6);
        dialog().findViewById(R.id.address_picker_confirm).performClick();
        // The home is read back from the screen, so the later reload check compares against
        // whatever city came with the province.
        String home = ((TextView) self.findViewById(R.id.tv_home)).getText().toString();
        assertTrue(home, home.startsWith("广东-"));
        // A LoadingDialog built by hand, to check that setText puts its text into the dialog's
        // window.
        LoadingDialog loading = new LoadingDialog(self);
        loading.setText("保存中...");
        loading.show();
        assertTrue(text(loading.getWindow().getDecorView()).contains("保存中..."));
        loading.dismiss();
        self.findViewById(R.id.btn_save_info).performClick();
        waitToast("修改成功");
        // A successful save closes the editor.
        assertTrue(self.isFinishing());
        // The expected string is the tab's nick, 人气 and 性别 lines, in this order and joined by
        // newlines.
        waitShows(main, "小窝" + uid + "\n人气 : 0\n性别 : 女");
        // A fresh editor loads the profile again, so the values must come back from storage and
        // not just from the closed screen.
        SelfActivity again = Robolectric.buildActivity(SelfActivity.class).setup().get();
        waitShows(again, "小窝" + uid + "\n性别\n女\n生日\n1990-03-05\n家乡\n" + home);

        // the avatar, from the album and from the camera, is cropped and uploaded
        String random = PubUtil.getRandom(again);
        // Index 0 answers the album item with a file Uri; index 1 answers the camera item with a
        // 120x160 bitmap in the data extra. This matches clickOnItem(i) below.
        Intent[] answers = {new Intent().setData(albumImage("album.png")),
                new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888))};
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            again.findViewById(R.id.iv_self).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent crop = answer(again, answers[i]);
            HeaderActivity header = Robolectric.buildActivity(HeaderActivity.class, crop).setup().get();
            header.findViewById(R.id.iv_select).performClick();
            waitToast("上传成功");
            // The crop screen's result goes back to the editor with the same request intent that
            // started the crop.
            shadowOf(again).receiveResult(crop, 200, shadowOf(header).getResultIntent());
            // Java evaluates the first argument before the assignment, so each round compares the
            // previous value with the new one, and the next round starts from the new value.
            assertNotEquals(random, random = PubUtil.getRandom(again));
        }
    }

    @Test
    public void postsTextAndImagesForReview() throws Exception {
        MainActivity main = openSelfTab();
        loginFromSelfTab(main, "qq_post_" + System.nanoTime());
        startPost(main, 0);
        TextGaoActivity text = next(TextGaoActivity.class);
        EditText content = (EditText) text.findViewById(R.id.et_content);
        ((ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "粘贴的段子"));
        text.findViewById(R.id.tv_txt_paste).performClick();
        assertEquals("粘贴的段子", content.getText().toString());
        // tv_del_text empties the field. The paste after typing is not asserted, and the post goes
        // out with whatever the field then holds.
        text.findViewById(R.id.tv_del_text).performClick();
        assertEquals("", content.getText().toString());
        content.setText("自己写的,");
        text.findViewById(R.id.tv_txt_paste).performClick();
        text.findViewById(R.id.btn_submit).performClick();
        waitToast(REVIEW);
        // An accepted post closes the text screen.
        assertTrue(text.isFinishing());

        // an image from the album is turned and cut, uploaded, then posted with its caption
        ShadowToast.reset();
        startPost(main, 1);
        ImageGaoActivity gao = next(ImageGaoActivity.class);
        // 取消 on the crop screen leaves no image chosen
        gao.findViewById(R.id.tv_imp_image).performClick();
        Intent cut = answer(gao, new Intent().setData(albumImage("album.png")));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, cut).setup().get();
        photo.findViewById(R.id.iv_cancel).performClick();
        // The cancel result is passed on unchanged, code and intent, so the screen sees exactly
        // what the crop screen returned.
        shadowOf(gao).receiveResult(cut, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        gao.findViewById(R.id.btn_send).performClick();
        waitToast("请选择要发布的图片");
        gao.findViewById(R.id.tv_imp_image).performClick();
        cut = answer(gao, new Intent().setData(albumImage("album.jpg")));
        photo = Robolectric.buildActivity(PhotoActivity.class, cut).setup().get();
        photo.findViewById(R.id.btn_route).performClick();
        photo.findViewById(R.id.btn_cute).performClick();
        shadowOf(gao).receiveResult(cut, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        ((EditText) gao.findViewById(R.id.et_content)).setText("配图&说明");
        // The real manager is saved so the finally block can put it back; otherwise every later
        // request, and later tests, would stay offline.
        HttpManager real = x.http();
        x.Ext.setHttpManager(StartAndFeedTest.offline()); // a failed upload reaches the screen
        try {
            gao.findViewById(R.id.btn_send).performClick();
            waitToast("图片上传失败，请稍后重试!");
        } finally {
            x.Ext.setHttpManager(real);
        }
        // The retry with the real manager succeeds, because the image chosen earlier is still
        // there.
        gao.findViewById(R.id.btn_send).performClick();
        waitToast(REVIEW);

        // a gif is not cut: it is posted as a gif
        File gif = new File(PubUtil.getSDDir(), "anim.gif");
        // The picked file has only these bytes and a .gif name.
        FileOutputStream out = new FileOutputStream(gif);
        out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'});
        out.close();
        ShadowToast.reset();
        startPost(main, 1);
        gao = next(ImageGaoActivity.class);
        gao.findViewById(R.id.tv_imp_image).performClick();
        // Answered directly, with no crop step: the gif Uri goes straight back to the posting
        // screen.
        shadowOf(gao).receiveResult(shadowOf(gao).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gif)));
        gao.findViewById(R.id.btn_send).performClick();
        waitToast(REVIEW);

        // The own-posts list of this new account must hold exactly the three posts made above.
        final ListView lv = (ListView) Robolectric.buildActivity(MegaoActivity.class).setup().get().findViewById(R.id.lv_jokes);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(lv).size() == 3;
            }
        });
        // Newest first: the gif post leads as type 3 with its file name in info, then the image
        // post as type 2, with its caption in shot.
        assertEquals("3", rows(lv).get(0).getType());
        assertTrue(rows(lv).get(0).getInfo().endsWith(".gif"));
        assertEquals("2", rows(lv).get(1).getType());
        assertEquals("配图&说明", rows(lv).get(1).getShot());
        for (Joke j : rows(lv)) {
            // All three posts are still unreviewed.
            assertEquals(0, j.getStus());
        }
    }

    @Test
    public void myPostsShowInReviewAndPassed() {
        MainActivity main = openSelfTab();
        // The own-posts screen is built while nobody is logged in.
        final MegaoActivity mine = Robolectric.buildActivity(MegaoActivity.class).setup().get();
        final ListView lv = (ListView) mine.findViewById(R.id.lv_jokes);
        // The pull must start AuthActivity.
        StartAndFeedTest.pull(lv); // logged out, a pull asks for the login; a pull after it loads
        assertEquals(AuthActivity.class.getName(), startedClass());
        assertEquals("u1", loginFromSelfTab(main, "qq_seed_u1")); // a seed user with reviewed posts and one in review
        StartAndFeedTest.pull(lv);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(lv).size() == 20;
            }
        });
        for (Joke j : rows(lv)) {
            assertEquals("u1", j.getUid());
        }
        // lv.getAdapter() is the list's outer adapter, so these positions also count any header
        // views. One row shows 审核中 and another shows 审核通过.
        assertEquals("审核中", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_fellow)).getText().toString());
        assertEquals("审核通过", ((TextView) lv.getAdapter().getView(20, null, lv).findViewById(R.id.tv_fellow)).getText().toString());
        // onLoadMore is called directly, in place of a footer tap, and must add rows past the
        // first 20.
        mine.onLoadMore();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(lv).size() > 20;
            }
        });
    }
}
