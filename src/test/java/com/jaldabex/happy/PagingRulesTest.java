package com.jaldabex.happy;

import static com.jaldabex.happy.StartAndFeedTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldabex.happy.entity.Joke;
import com.jaldabex.happy.entity.Prime;
import com.jaldabex.happy.utils.EntityUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** Paging through DataHandler and XListView; EntityUtil on the stand-in server's real answers. */
public class PagingRulesTest extends AppTestBase {

    @Test
    public void moreAppendsOlderRowsUntilEmptyThenRefreshReplaces() {
        android.app.Activity main = openMain();
        clickTab(main, "文字");
        ListView lv = menuList(main, 2, R.id.lv_jokes);
        // The first page holds 20 rows.
        waitRows(lv, 20);
        Set<String> seen = new HashSet<String>();
        while (true) {
            List<Joke> rows = rows(lv);
            int before = rows.size();
            // The next page's first row must be strictly older than this ut.
            long last = rows.get(before - 1).getUt();
            // Only newly appended rows are checked; a row repeated across pages fails seen.add.
            for (Joke j : rows.subList(seen.size(), before)) assertTrue(seen.add(j.getOid()));
            if (!more(lv, before)) break;
            assertTrue(rows(lv).get(before).getUt() < last);
        }
        // an empty "more" stops loading more: the footer hides and a tap on it asks nothing
        View footer = footer(lv);
        assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
        footer.performClick();
        assertEquals("查看更多", ((TextView) footer.findViewById(R.id.xlistview_footer_hint_text)).getText().toString());
        // refresh replaces the rows with the first page and lets "more" work again
        pull(lv);
        // -20 waits for exactly 20 rows, so the refresh must replace the rows, not append to them.
        waitRows(lv, -20);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
        assertTrue(more(lv, 20));
        // After one more page the list holds 40 rows, unless the whole list held fewer.
        assertEquals(Math.min(40, seen.size()), rows(lv).size());
    }

    @Test
    public void entityUtilOnServerAnswers() throws Exception {
        String answer = http("/user/joke/list", null);
        List<Joke> page = EntityUtil.toJokeList(answer);
        assertEquals(20, page.size());
        // The paging key is the ut of the page's last row.
        assertEquals(page.get(19).getUt(), EntityUtil.getMinTime(answer));
        for (Joke j : page) {
            assertTrue(j.getOid() != null && j.getNick() != null && j.getInfo() != null && j.getShot() != null);
            assertTrue("123".contains(j.getType()) && j.getStus() == 1 && j.getCt() > 0 && j.getUt() >= j.getCt());
        }
        List<Joke> older = EntityUtil.toJokeList(http("/user/joke/list/" + EntityUtil.getMinTime(answer), null));
        assertTrue(older.get(0).getUt() < page.get(19).getUt());

        answer = http("/user/prime/list", null);
        List<Prime> days = EntityUtil.toPrimeList(answer);
        // For the day list, the key is the last day's ct, not a ut.
        assertEquals(days.get(days.size() - 1).getCt(), EntityUtil.getMinTime(answer));
        Prime day = days.get(0);
        assertTrue(day.getDate().matches("\\d{4}-\\d\\d-\\d\\d"));
        // a day's 精华: "min" is its last row's ut, not the answer's own order
        answer = http("/user/prime/joke/" + day.getOid(), null);
        List<Joke> dayJokes = EntityUtil.toJokeList(answer);
        assertEquals(day.getCount(), dayJokes.size());
        assertEquals(dayJokes.get(dayJokes.size() - 1).getUt(), EntityUtil.getMinTime(answer));

        // an error answer and an empty page give empty lists and no paging key
        for (String path : new String[]{"/user/prime/joke/nope", "/user/msg/list/u1", "/user/joke/list/1"}) {
            answer = http(path, null);
            assertTrue(path, EntityUtil.toJokeList(answer).isEmpty() && EntityUtil.toPrimeList(answer).isEmpty()
                    && EntityUtil.toMsgList(answer).isEmpty());
            assertEquals(0, EntityUtil.getMinTime(answer));
        }
    }

    /** Taps 查看更多; true when rows were appended, false when it said 没有更多数据了. */
    static boolean more(final ListView lv, final int before) {
        // The reset keeps an older toast from ending the wait at once.
        ShadowToast.reset();
        footer(lv).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(lv).size() > before || "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // True only when rows were appended; the toast alone gives false.
        return rows(lv).size() > before;
    }
}
