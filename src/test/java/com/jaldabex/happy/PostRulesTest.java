package com.jaldabex.happy;

import static com.jaldabex.happy.ProfileAndPostTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldabex.happy.activity.*;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.utils.LoginUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The rules posting rests on: a nick must be free, a post needs content, a new post waits for review. */
public class PostRulesTest extends AppTestBase {

    /** Types a nick into the edit screen's nick dialog and saves it; returns the dialog. */
    static Dialog enterNick(SelfActivity self, String nick) {
        self.findViewById(R.id.tv_nick).performClick();
        // Fetches the nick dialog only after the looper has run, so the click has already shown
        // it.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.et_nick)).setText(nick);
        d.findViewById(R.id.btn_save).performClick();
        return d;
    }

    /**
     * Opens the edit screen on its own and returns once it shows the given text.
     */
    static SelfActivity openSelf(String shown) {
        SelfActivity self = Robolectric.buildActivity(SelfActivity.class).setup().get();
        waitShows(self, shown);
        return self;
    }

    /** Waits until a list screen has loaded and shows no rows (an empty first page hides 查看更多). */
    static void waitEmpty(final Activity list) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shows(list, "查看更多");
            }
        });
        // Once 查看更多 is gone the first page has loaded, and it must hold no rows.
        assertEquals(0, rows((ListView) list.findViewById(R.id.lv_jokes)).size());
    }

    @Test
    public void nickMustBeFreeOnTheServer() {
        // The uid suffix makes the nick new on every run, so only this test's first user holds it.
        String nick = "独一无二" + loginQQ();
        SelfActivity self = openSelf("未设置");
        enterNick(self, nick);
        waitShows(self, nick);
        self.findViewById(R.id.btn_save_info).performClick();
        waitToast("修改成功");

        // someone else may not take it, nor a seed user's nick, nor an empty one: the dialog stays open, the nick unchanged
        LoginUtil.clearLogin(self);
        loginQQ();
        SelfActivity other = openSelf("未设置");
        for (String taken : new String[] {nick, "老张", ""}) {
            // Clears earlier toasts, so each round waits for its own refusal and not the one
            // before.
            ShadowToast.reset();
            Dialog d = enterNick(other, taken);
            waitToast("该昵称已被占用,请换一个试试！");
            assertTrue(d.isShowing());
            // A refused nick leaves the dialog open, so it is closed by hand before the next try.
            d.dismiss();
        }
        assertEquals("未设置", ((TextView) other.findViewById(R.id.tv_nick)).getText().toString());
        // unchanged: the dialog just closes, without asking the server (which refuses "未设置")
        ShadowToast.reset();
        // A closed dialog with no toast at all shows the server was not asked.
        assertFalse(enterNick(other, "未设置").isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void emptyPostsAreRefused() {
        MainActivity main = openSelfTab();
        loginFromSelfTab(main, "qq_empty_" + System.nanoTime());
        startPost(main, 0);
        TextGaoActivity text = next(TextGaoActivity.class);
        text.findViewById(R.id.btn_submit).performClick();
        waitToast("发布内容不能为空");
        assertFalse(text.isFinishing());

        startPost(main, 1);
        ImageGaoActivity image = next(ImageGaoActivity.class);
        ((EditText) image.findViewById(R.id.et_content)).setText("只有文字没有图");
        image.findViewById(R.id.btn_send).performClick();
        waitToast("请选择要发布的图片");
        // an image picked, then removed again, is no image either
        image.findViewById(R.id.tv_imp_image).performClick();
        Intent cut = answer(image, new Intent().setData(albumImage("gone.jpg")));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, cut).setup().get();
        photo.findViewById(R.id.iv_select).performClick();
        // Hands the crop screen's result back to the post screen, as the system would.
        shadowOf(image).receiveResult(cut, 200, shadowOf(photo).getResultIntent());
        image.findViewById(R.id.tv_del_image).performClick();
        // Cleared so the second wait needs a new refusal, not the toast from before the image was
        // picked.
        ShadowToast.reset();
        image.findViewById(R.id.btn_send).performClick();
        waitToast("请选择要发布的图片");

        // No post was accepted, so this account's own list is empty.
        waitEmpty(Robolectric.buildActivity(MegaoActivity.class).setup().get());
    }

    @Test
    public void newPostShowsInReviewToItsAuthorOnly() {
        MainActivity main = openSelfTab();
        // The & and + must come back unchanged, or the search in 我的投稿 fails.
        final String joke = "审核前的段子&1+1=" + loginFromSelfTab(main, "qq_review_" + System.nanoTime());
        startPost(main, 0);
        TextGaoActivity gao = next(TextGaoActivity.class);
        ((EditText) gao.findViewById(R.id.et_content)).setText(joke);
        gao.findViewById(R.id.btn_send).performClick();
        waitToast(REVIEW);

        main.findViewById(R.id.rl_tougao).performClick();
        MegaoActivity mine = next(MegaoActivity.class);
        waitShows(mine, joke);
        assertTrue(shows(mine, "审核中"));

        // not in the public feed (newest first, so it would lead), nor in the author's public posts
        main.findViewById(R.id.rb_home).performClick();
        final ListView feed = (ListView) main.findViewById(R.id.lv_jokes);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A full first page of 20 rows, so the newest posts are all loaded before the
                // check.
                return rows(feed).size() >= 20;
            }
        });
        for (Joke j : rows(feed)) {
            assertFalse(joke.equals(j.getInfo()));
        }
        main.findViewById(R.id.rb_self).performClick();
        main.findViewById(R.id.ll_tougao).performClick();
        // The author's public posts (type tiezi) still hold nothing.
        waitEmpty(next(JokeActivity.class));
    }
}
