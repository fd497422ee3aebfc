/*
 * Checks how MainActivity starts: which registered host supplies the user and channel, how many
 * pages the BackViewpager shows, how it treats a level swipe, and what happens when storage has no
 * free space. Each test sets up AppHost or the storage stats before it builds the activity, and
 * TestApp.start and stop give it a fresh server and fresh singletons.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.MotionEvent;

import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.view.BackViewpager;
import com.evletix.chatserver.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Runs the full setup, then waits because the list view is inflated only after start returns.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> activity.findViewById(R.id.listview) != null);
        return activity;
    }

    @Test
    public void launcherHostGivesUserAndChannelAndBothPagesShow() {
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        MainActivity activity = start();
        assertEquals(1001, (int) UserManager.getInstance().userId);
        assertEquals("kids", UserManager.getInstance().channelName);
        BackViewpager pager = activity.findViewById(R.id.viewpager);
        // With the launcher host the pager has two pages.
        assertEquals(2, pager.getAdapter().getCount());
        // A level swipe to the right on the first page is left to the screen, also when the pager
        // sits 100 px below the screen's top.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0);
        // Moves the event 100 px up into the pager's coordinates, as it would be delivered to a
        // view placed 100 px down.
        down.offsetLocation(0, -100);
        // The down event must pass through interception first so the pager records where the swipe
        // began.
        pager.onInterceptTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 300, 0);
        up.offsetLocation(0, -100);
        // The pager does not consume this 100 px swipe to the right, so the screen can take it.
        assertFalse(pager.onTouchEvent(up));
    }

    @Test
    public void watchHostTakesPrecedenceAndShowsOnePage() {
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        // Both hosts are registered; the watch host's user 1004 and channel are the ones used.
        AppHost.play(AppHost.WATCH, 1004, "watch");
        MainActivity activity = start();
        assertEquals(1004, (int) UserManager.getInstance().userId);
        assertEquals("watch", UserManager.getInstance().channelName);
        assertEquals(1, ((BackViewpager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void noFreeSpaceShowsToastAndCloses() {
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        // Reports the external storage directory with 100 blocks and none free or available, so
        // the free-space check fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        // Only create runs, because the activity finishes inside onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_space), ShadowToast.getTextOfLatestToast());
    }
}
