/*
 * Drives the real MainActivity and SptalkService under Robolectric against a ChatServer that
 * TestApp builds fresh for each test, then checks what the app stored, showed and sent. setUp and
 * tearDown wrap every test in TestApp.start and TestApp.stop, so the singletons and the server's
 * received log begin empty. Tests sign in through AppHost.play plus an activity setup, and poll
 * with AppHost.waitFor because the socket work finishes on other threads. ChatClient objects
 * connect to the same port as other users, and the received helper turns the server's log into
 * "command:firstInt" strings for comparison.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.service.SptalkService;
import com.evletix.chat.socket.MessageSender;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.DbManager;
import com.evletix.chat.utils.StoragePaths;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatClient;
import com.evletix.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Sign-in, contact sync, heartbeat, logout, kick and the offline check against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp; its received log and online state are what most assertions read.
     */
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Returns the live controller so a test can destroy the activity later. The wait ends only
     * when the list shows exactly four items and the login flag is set, which is the synced state
     * for user 1001.
     */
    private ActivityController<MainActivity> signIn(int userId) {
        AppHost.play(AppHost.LAUNCHER, userId, "kids");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> names().size() == 4 && StoragePaths.isLoggedIn());
        return main;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps visibleItems' order, so assertions compare against the order shown on screen.
        for (ChatItem i : ChatManager.getInstance().visibleItems) names.add(i.getDisplayName());
        return names;
    }

    /** Commands the server received from index on, each with its first int. */
    private List<String> received(int from) {
        List<String> out = new ArrayList<>();
        // Each logged int array yields its first two values, so {1001, 1001, …} becomes
        // "1001:1001". Starting the subList at from skips everything logged before a mark the
        // caller took.
        for (int[] r : server.received.subList(from, server.received.size())) out.add(r[0] + ":" + r[1]);
        return out;
    }

    private static DbManager db() {
        return ChatManager.getInstance().dbManager;
    }

    @Test
    public void offlineMessageComesWithNextSignInStoredAndUnread() throws Exception {
        // Destroying the activity right after sign-in leaves 1001 offline, so the server has to
        // hold mum's text.
        signIn(1001).destroy();
        AppHost.waitFor(() -> !server.isOnline(1001));
        try (ChatClient mum = new ChatClient("127.0.0.1", server.port(), 1002)) {
            mum.sendText(1001, false, "come home");
            // Waits until mum gets a 1004 back, so her send has been answered before her client
            // closes.
            assertNotNull(mum.await(1004));
        }
        // Only commands logged after this mark, from the second sign-in, are compared below.
        int mark = server.received.size();
        signIn(1001);
        // Waits for both the unread count and exactly two new commands, so the assertions below
        // don't race the socket thread.
        AppHost.waitFor(() -> ChatManager.getInstance().findChatById(1002).unreadCount == 1 && received(mark).size() == 2);
        assertEquals(1, db().getUnreadCount(1002, -1));
        assertEquals("come home", db().loadChatHistory(1002, -1, 0).get(0).content);
        assertEquals(List.of("1001:1001", "1010:1001"), received(mark));
    }

    @Test
    public void unknownUserShowsAccountErrorAndStops() {
        // The server has no account for this id, so the app shows account_err.
        AppHost.play(AppHost.LAUNCHER, 9999, "kids");
        Robolectric.buildActivity(MainActivity.class).setup();
        String error = app.getString(R.string.account_err);
        AppHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The log holds one command in all, so the app sends nothing more after the rejection.
        assertEquals(List.of("1001:9999"), received(0));
    }

    @Test
    public void contactSyncFillsDbAndListThenDropsRemovedFriendAndRenamesGroup() {
        signIn(1001);
        assertEquals(List.of("Dad", "Mum", "Tom", "Family"), names());
        // Two otherwise blank items with equal sortKeys compare as 0 under the list's comparator.
        ChatItem a = new ChatItem(), b = new ChatItem();
        a.sortKey = b.sortKey = "tom";
        assertEquals(0, ChatManager.getInstance().itemComparator.compare(a, b));
        assertEquals("Tom", db().getFriend(1004, -1).name);
        // getFriend takes a user id or -1 first and a group id or -1 second, so the group is read
        // with -1 as the user.
        assertEquals("Family", db().getFriend(-1, 501).name);
        assertEquals(1, db().getAddressVersion(1001));

        // These change only the server's data; the app learns of them through the list request
        // below.
        server.removeFriend(1001, 1004);
        server.renameGroup(501, "Home");
        // Sends the stored address version (1 here) with the request. After the reply the stored
        // version reads 3 in this run.
        assertTrue(MessageSender.sendListRequest(1001, ChatManager.getInstance().queryAddressVersion(1001)));
        AppHost.waitFor(() -> names().size() == 3);
        assertEquals(List.of("Dad", "Mum", "Home"), names());
        assertEquals("Home", db().getFriend(-1, 501).name);
        assertNull(ChatManager.getInstance().findChatById(1004));
        assertNull(db().getFriend(1004, -1));
        // The removal also reaches dbHelper's private-friend record, not just the friend row and
        // the list.
        assertFalse(db().dbHelper.isPrivateFriend(1004));
        assertEquals(3, db().getAddressVersion(1001));
    }

    @Test
    public void secondLoginKicksTheFirst() throws Exception {
        signIn(1001);
        // A second connection logged in as 1001 on the same port.
        try (ChatClient other = new ChatClient("127.0.0.1", server.port(), 1001)) {
            String kicked = app.getString(R.string.other_login);
            // The first session shows other_login and drops its socket, while the server keeps
            // 1001 online through the new client.
            AppHost.waitFor(() -> kicked.equals(ShadowToast.getTextOfLatestToast()) && !SocketClient.instance.isConnected());
            assertTrue(server.isOnline(1001));
        }
    }

    @Test
    public void heartbeatWhileSignedInThenLogoutOnDestroy() throws Exception {
        ActivityController<MainActivity> main = signIn(1001);
        // heartbeatThread is private, so reflection reads it from the live SocketClient.
        Field f = SocketClient.class.getDeclaredField("heartbeatThread");
        f.setAccessible(true);
        Thread heartbeat = (Thread) f.get(SocketClient.instance);
        AppHost.waitFor(() -> {
            // Interrupts the thread on every poll until the log holds a 1000 command from 1001.
            heartbeat.interrupt();
            return received(0).contains("1000:1001");
        });
        main.destroy();
        // After destroy the app sends 1007 and the server drops 1001. SocketClient.instance is
        // null afterwards.
        AppHost.waitFor(() -> received(0).contains("1007:1001") && !server.isOnline(1001));
        assertNull(SocketClient.instance);
    }

    @Test
    public void offlineCheckNotifiesOnlyForAppMessagesElseSchedulesNext() throws Exception {
        // Tom messages 1001 while no app client is connected, so the message waits on the server.
        try (ChatClient tom = new ChatClient("127.0.0.1", server.port(), 1004)) {
            tom.sendText(1001, false, "hi");
            assertNotNull(tom.await(1004));
        }
        // Sets the user directly, without MainActivity, so only the service contacts the server.
        UserManager.getInstance().setUserId(1001);
        ServiceController<SptalkService> service = Robolectric.buildService(SptalkService.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With only Tom's message waiting, the service schedules its next alarm and posts no
        // notification.
        AppHost.waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        try (ChatClient mum = new ChatClient("127.0.0.1", server.port(), 1002)) {
            mum.sendText(1001, false, "hi");
            assertNotNull(mum.await(1004));
        }
        // A second start, with start id 2, runs the check again now that mum's message also waits.
        // This time notification 1001 appears.
        service.startCommand(0, 2);
        AppHost.waitFor(() -> shadowOf(notifications).getNotification(1001) != null);
        assertEquals(app.getString(R.string.app_has_new_msg), shadowOf(notifications).getNotification(1001).tickerText.toString());
    }
}
