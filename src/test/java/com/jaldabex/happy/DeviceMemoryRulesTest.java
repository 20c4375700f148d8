package com.jaldabex.happy;

import static com.jaldabex.happy.SocialJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldabex.happy.activity.MegaoActivity;
import com.jaldabex.happy.activity.TextGaoActivity;
import com.jaldabex.happy.dao.JokeDao;
import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.entity.Hobby;
import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.entity.Like;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Rules under the row actions: what the phone remembers per user, the server's once-only answers, review refusals. */
public class DeviceMemoryRulesTest extends AppTestBase {

    @Test
    public void jokeDaoKeepsOneRecordPerUserAndThing() {
        // The second identical addLike is ignored. The same follow target under another user is a
        // separate record.
        JokeDao.addLike(app(), new Like("j1", "uA"));
        JokeDao.addLike(app(), new Like("j1", "uA"));
        JokeDao.addCollect(app(), new Hobby("j2", "uA"));
        JokeDao.addFellow(app(), new Fellow("uA", "u1"));
        JokeDao.addFellow(app(), new Fellow("uA", "u1"));
        JokeDao.addFellow(app(), new Fellow("uB", "u1"));
        assertTrue(JokeDao.existLike(app(), "j1", "uA") && JokeDao.existCollect(app(), "j2", "uA"));
        assertFalse(JokeDao.existLike(app(), "j1", "uB") || JokeDao.existLike(app(), "j2", "uA"));
        // A null argument gives false rather than an exception.
        assertFalse(JokeDao.existCollect(app(), "j2", "uB") || JokeDao.existLike(app(), "j1", null));
        // The table is opened directly to count rows; the flags value 0 opens it read-write.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("happy.db").getPath(), null, 0);
        // One like despite two adds. Two follows remain: (uA, u1) and (uB, u1).
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_like"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "t_fellow"));
        db.close();
        // Deletion matches both uid and did, so the (uB, u1) record stays.
        JokeDao.delFellow(app(), new Fellow("uA", "u1"));
        assertFalse(JokeDao.existFellow(app(), "uA", "u1"));
        assertTrue(JokeDao.existFellow(app(), "uB", "u1"));
    }

    @Test
    public void secondLikeCollectFollowSayAlreadyDoneAndAnotherUsersRecordsDontCount() throws Exception {
        String openid = "qq_t2_twice_" + System.nanoTime();
        String uid = loginQQ(openid);
        ListView lv = feed();
        Joke j = data(lv).getData(0);
        // the same account on another phone did all three already
        String skey = new JSONObject(http("/user/login", "type=qq&token=t&user=" + openid)).getString("skey");
        // Each call must answer "success", so the server already holds all three records before
        // the app taps.
        for (String done : new String[] {"zan/add?jid=" + j.getOid(), "collect/add?jid=" + j.getOid(), "fellow/add?did=" + j.getUid()})
            assertEquals("success", http("/user/" + done + "&uid=" + uid + "&skey=" + skey, ""));
        String zan = shown(row(lv, 0), R.id.tv_zan);
        tap(lv, 0, R.id.tv_zan);
        waitToast("您已经赞过了");
        // Once the server says the like is already done, the like button loses its click listener
        // and the count stays the same.
        waitFor(() -> !row(lv, 0).findViewById(R.id.tv_zan).hasOnClickListeners());
        assertEquals(zan, shown(row(lv, 0), R.id.tv_zan));
        tap(lv, 0, R.id.btn_collect);
        waitToast("您已收藏过了");
        waitFor(() -> "已收藏".equals(shown(row(lv, 0), R.id.btn_collect)));
        tap(lv, 0, R.id.tv_fellow);
        waitToast("您已关注过了");
        waitFor(() -> "已关注".equals(shown(row(lv, 0), R.id.tv_fellow)));
        // another user on this phone starts clean
        loginQQ("qq_t2_other_" + System.nanoTime());
        ListView lv2 = feed();
        // A second account on the same phone sees the default labels, because the records are kept
        // per uid.
        assertEquals("关注\n收藏", shown(row(lv2, 0), R.id.tv_fellow) + "\n" + shown(row(lv2, 0), R.id.btn_collect));
        tap(lv2, 0, R.id.tv_zan);
        waitToast("点赞成功!");
        // and the first user's records are still on this phone
        loginQQ(openid);
        ListView lv3 = feed();
        // Logging back in shows the first account's three records again.
        assertEquals("已关注\n已收藏\nfalse", shown(row(lv3, 0), R.id.tv_fellow) + "\n" + shown(row(lv3, 0), R.id.btn_collect)
                + "\n" + row(lv3, 0).findViewById(R.id.tv_zan).hasOnClickListeners());
    }

    @Test
    public void jokesInReviewRefuseLikeCollectShare() {
        loginQQ("qq_t2_review_" + System.nanoTime());
        TextGaoActivity post = Robolectric.buildActivity(TextGaoActivity.class).setup().get();
        ((TextView) post.findViewById(R.id.et_content)).setText("还在审核的笑话");
        post.findViewById(R.id.btn_submit).performClick();
        waitToast("发表成功,请等待后台审核!");
        ListView lv = (ListView) Robolectric.buildActivity(MegaoActivity.class).setup().get().findViewById(R.id.lv_jokes);
        waitFor(() -> row(lv, 0) != null);
        assertEquals("审核中", shown(row(lv, 0), R.id.tv_fellow));
        // The exact texts matter: the like toast has no "!", while the collect and share toasts
        // have one.
        String[] said = {"尚未审核通过", "尚未审核通过!", "尚未审核通过!"};
        int[] buttons = {R.id.tv_zan, R.id.btn_collect, R.id.btn_share};
        for (int i = 0; i < 3; i++) {
            row(lv, 0).findViewById(buttons[i]).performClick();
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
            // No activity may start, so a refused share opens no chooser.
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
        // Always true, so this idles the main looper once and lets pending answers apply before
        // the counts are read.
        waitFor(() -> true);
        assertEquals("0\n分享 0", shown(row(lv, 0), R.id.tv_zan) + "\n" + shown(row(lv, 0), R.id.tv_share));
    }
}
