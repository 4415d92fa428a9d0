/*
 * Launches the root activity with the launcher intent on Robolectric, waits for the news titles
 * and ranking labels to appear, and then checks the first of each, the tab bar and the pager. Each
 * test starts from Screens.freshDatabase and ends by resetting the SportApp and User singletons,
 * so no signed-in user or cached data carries into the next test.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class);
    }

    @Test
    public void launcherShowsHomeWithNewsRankingsAndTabs() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("org.velvolor.sportapp", "org.velvolor.sportapp.RootActivity");
        RootActivity activity = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The title and ranking texts are filled in only after setup returns, so the test polls
        // for up to 20 s until both lists are non-empty; reading them any earlier would call
        // get(0) on an empty list.
        Screens.idleUntil(() -> !AppRun.texts(decor, R.id.tvTitle).isEmpty() && !AppRun.texts(decor, R.id.tvRanking).isEmpty(), 20000);
        assertEquals("Calendar 2027 published", AppRun.texts(decor, R.id.tvTitle).get(0));
        assertEquals("Jumping World Ranking", AppRun.texts(decor, R.id.tvRanking).get(0));

        ViewGroup tabBar = (ViewGroup) activity.getActionBar().getCustomView();
        // The action bar's custom view holds one child per tab, and there are five of them.
        assertEquals(5, tabBar.getChildCount());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Clicking the first tab goes through its child with id 0x4, since that child carries the
        // click handling; with nobody signed in, the pager's adapter then holds 4 pages.
        tabBar.getChildAt(0).findViewById(0x4).performClick();
        assertEquals(4, pager.getAdapter().getCount());

        // Signing in raises the same adapter to 5 pages without relaunching the activity, so the
        // page count follows the current user.
        Screens.signIn("anna", "athlete1");
        assertEquals(5, pager.getAdapter().getCount());
    }
}
