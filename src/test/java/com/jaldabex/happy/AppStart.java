package com.jaldabex.happy;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.jaldabex.happy.activity.GuideActivity;
import com.jaldabex.happy.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The start command (see README): opens the launcher activity as a phone does on a first start, against the
 * stand-in server, and prints what each screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        // A MAIN/LAUNCHER intent with no is_guide preference set, as on a first start; the next
        // activity is expected to be GuideActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        GuideActivity guide = next(GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_pager);
        // Each guide page is selected without animation, and its visible text is printed.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            System.out.println("== GuideActivity, page " + (i + 1) + " of " + pager.getAdapter().getCount());
            System.out.print(text(guide.getWindow().getDecorView()));
        }
        // The start button must lead to MainActivity, which next() then builds.
        guide.findViewById(R.id.btn_start).performClick();
        final MainActivity main = next(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.lv_jokes);
                // getCount here includes header and footer views, unlike waitRows, which subtracts
                // them.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 3;
            }
        });
        System.out.println("== MainActivity");
        System.out.print(text(main.getWindow().getDecorView()));
    }
}
