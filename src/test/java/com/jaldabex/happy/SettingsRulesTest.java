/*
 * Checks rules that the app and the server enforce on the user page and in settings: 人气 can be
 * added only once a day, even after the phone's local record is wiped; the version check shows a
 * dialog or a toast; the suggestion form has length limits; and logout removes the stored login
 * keys. Each test builds its own activities and reads the outcome from toasts, view texts, shared
 * preferences and the local database. openUser, waitMatch and num come from UserAndSettingsTest.
 */
package com.jaldabex.happy;

import static com.jaldabex.happy.UserAndSettingsTest.openUser;
import static com.jaldabex.happy.UserAndSettingsTest.waitMatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldabex.happy.activity.AuthActivity;
import com.jaldabex.happy.activity.MainActivity;
import com.jaldabex.happy.activity.SetupActivity;
import com.jaldabex.happy.activity.SuggestActivity;
import com.jaldabex.happy.activity.UserActivity;
import com.jaldabex.happy.utils.PrefUtil;
import com.jaldabex.happy.utils.PubUtil;
import com.jaldabex.happy.utils.Transfer;
import com.jaldabex.happy.widget.UpdateDialog;
import com.jaldabex.happy.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Rules of the user page and settings: 人气 once a day, the version check, suggestion limits, logout. */
public class SettingsRulesTest extends AppTestBase {

    @Test
    public void hotOncePerDay() {
        loginQQ();
        UserActivity ua = openUser("u3", "老张");
        // The label expected after one add. For example, a shown count of 5 gives "人气 6".
        String added = "人气 " + (UserAndSettingsTest.num(ua, R.id.tv_hot_text) + 1);
        ua.findViewById(R.id.tv_hot).performClick();
        waitToast("增加人气成功!");
        ua.findViewById(R.id.tv_hot).performClick();
        // The toast and the label are joined into one assert: the second tap is refused, and the
        // count stays at the added value.
        assertEquals("今天已加过人气了" + added, ShadowToast.getTextOfLatestToast() + shown(ua, R.id.tv_hot_text));
        ua = openUser("u3", "老张");
        // A reopened page remembers the add and shows 已加过 in place of the button.
        assertEquals(added + "已加过", shown(ua, R.id.tv_hot_text) + shown(ua, R.id.tv_hot));
        // the phone forgot (its data cleared): the server refuses a second add today
        SQLiteDatabase db = app().openOrCreateDatabase("happy.db", 0, null);
        db.delete("t_hot", null, null);
        db.close();
        ua = openUser("u3", "老张");
        assertEquals("+", shown(ua, R.id.tv_hot));
        ShadowToast.reset();
        ua.findViewById(R.id.tv_hot).performClick();
        // The server still refuses, and the page then marks the add as done, with the count
        // unchanged.
        waitToast("今天已加过人气了");
        assertEquals(added + "已加过", shown(ua, R.id.tv_hot_text) + shown(ua, R.id.tv_hot));
        assertEquals(added, shown(openUser("u3", "老张"), R.id.tv_hot_text));
    }

    @Test
    public void versionCheck() {
        // the server's version 2 is newer than the installed 1: the dialog, even unasked
        PubUtil.checkVersion(app(), false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        // installed 2 = the server's: no dialog; 当前已是最新版本 only when asked (检查更新)
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        // Resetting here makes the final assertNull cover only the checks made after this point.
        ShadowDialog.reset();
        PubUtil.checkVersion(app(), false);
        // Tapping tv_version in settings is an asked check, so it toasts.
        Robolectric.buildActivity(SetupActivity.class).setup().get().findViewById(R.id.tv_version).performClick();
        waitToast("当前已是最新版本");
        PubUtil.checkVersion(app(), false);
        PubUtil.checkVersion(app(), true);
        waitFor(() -> ShadowToast.shownToastCount() >= 2);
        // Two toasts in all, from the tap and from checkVersion(true); the unasked calls add none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void suggestionLimits() {
        loginQQ();
        // new String(new char[20]) holds 20 NUL chars, and each is replaced by the ten characters,
        // so two is 200 characters long.
        String ten = "一二三四五六七八九十", two = new String(new char[20]).replace("\0", ten);
        // Each case is contact, suggestion and expected toast, set on each side of a limit: 4 vs 5
        // contact chars, an empty suggestion, 9 vs 10 chars, and 201 vs 200 chars.
        String[][] cases = {{"1234", ten, "联系方式字数不能小于5个"}, {"12345", "", "建议内容不能为空"},
                {"12345", ten.substring(1), "建议内容字数不能小于10个字"}, {"12345", two + "多", "建议内容字数不能大于200个字"},
                {"12345", ten, "提交成功"}, {"12345", two, "提交成功"}};
        for (String[] c : cases) {
            SuggestActivity sa = Robolectric.buildActivity(SuggestActivity.class).setup().get();
            ((EditText) sa.findViewById(R.id.et_contact)).setText(c[0]);
            ((EditText) sa.findViewById(R.id.et_suggest)).setText(c[1]);
            ShadowToast.reset();
            sa.findViewById(R.id.btn_submit).performClick();
            waitToast(c[2]);
            // Only a successful submit closes the screen.
            assertEquals(c[2], "提交成功".equals(c[2]), sa.isFinishing());
        }
    }

    @Test
    public void logoutClearsWhatQqAndWechatLoginsStored() {
        // Clears statics that earlier tests may have left set, so this main screen starts from
        // null.
        AuthActivity.mWxApi = null; // statics left by earlier tests (another app instance)
        Transfer.selfPager = null;
        // is_guide true lets MainActivity open without its guide. msg_alert is set so that its
        // survival through logout can be checked at the end.
        PrefUtil.putBoolean("is_guide", true, app());
        PrefUtil.putBoolean("msg_alert", true, app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_self).performClick();
        final View unlogin = main.findViewById(R.id.rl_unlogin);
        final TextView hot = (TextView) main.findViewById(R.id.tv_hot);
        final SharedPreferences prefs = app().getSharedPreferences(PrefUtil.PREF_NAME, 0);
        // The preference keys that a login writes and logout must remove.
        String[] keys = {"uid", "skey", "type", "nick", "openid", "islogin", "snick"};
        System.setProperty("qq.openid", "qq_rules_" + System.nanoTime());
        System.setProperty("wx.openid", "wx_rules_" + System.nanoTime());
        for (int button : new int[]{R.id.btn_qq_login, R.id.btn_wx_login}) {
            // Emptying the label makes waitMatch wait for this round's login and not match a value
            // left from the last one.
            hot.setText("");
            unlogin.performClick();
            next(AuthActivity.class).findViewById(button).performClick();
            // The WeChat login goes on through WXEntryActivity before the tab updates.
            if (button == R.id.btn_wx_login) {
                next(WXEntryActivity.class);
            }
            // logged in from 我的: the QQ/WeChat nick filled the unset one, and the tab shows the user
            waitMatch(hot, "人气 : \\d+");
            // After a login from 我的, the stored nick equals the stored QQ or WeChat nick.
            assertEquals(prefs.getString("snick", "-"), prefs.getString("nick", null));
            for (String key : keys) {
                assertTrue(key, prefs.contains(key));
            }
            main.findViewById(R.id.rl_setup).performClick();
            // btn_exit in settings logs out.
            next(SetupActivity.class).findViewById(R.id.btn_exit).performClick();
            for (String key : keys) {
                assertFalse(key, prefs.contains(key));
            }
            assertTrue(prefs.getBoolean("msg_alert", false));
            // After logout the tab shows 点击登录 again, ready for the next round.
            assertEquals(View.VISIBLE, unlogin.getVisibility());
        }
    }
}
