/*
 * Each test starts a ChatServer, signs user 1001 in by building MainActivity, then pushes
 * hand-built reply packets straight into a FrameDecoder as though the socket had delivered them.
 * feed idles the main looper after every decode, so the handlers it posts have run before the
 * assertions read ChatManager, the database, toasts and the listener log heard. Packets the app
 * sends back are counted from server.received, usually against a count taken before the feed.
 * setUp empties heard once sign-in is done, and tearDown resets the server time offset, which one
 * test moves.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.socket.FrameDecoder;
import com.evletix.chat.socket.ListenerRegistry;
import com.evletix.chat.socket.SocketMessageReceiver;
import com.evletix.chat.socket.SocketMessages;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.GroupItem;
import com.evletix.chat.talk.VerificationMessage;
import com.evletix.chat.utils.StoragePaths;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.serialization.ClassResolvers;

/** Server replies reach their handlers and the listeners, for a user signed in through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReplyHandlingTest {
    private ChatServer server;
    private ChatManager cm;
    /**
     * One decoder for the whole test, fed directly by feed() with a null channel context.
     */
    private final FrameDecoder decoder = new FrameDecoder(ClassResolvers.cacheDisabled(null));
    /**
     * Every message handed to the registry's listeners, in delivery order, which the order check
     * over the 22 commands relies on.
     */
    private final List<SocketMessages.BaseMessage> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        ListenerRegistry.getInstance().addListener(heard::add);
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Sign-in is done once a 1011 message has reached the listeners and StoragePaths reports a
        // login; feeding earlier would mix sign-in replies with the test's own.
        AppHost.waitFor(() -> heard.stream().anyMatch(m -> m.messageType == 1011) && StoragePaths.isLoggedIn());
        cm = ChatManager.getInstance();
        heard.clear();
    }

    @After
    public void tearDown() throws Exception {
        StoragePaths.setServerTimeOffset(0);
        TestApp.stop();
    }

    private void feed(int command, byte[] body) {
        // ChatServer.packet frames the body under the command number, the same bytes the server
        // would write to the socket.
        decoder.decode(null, Unpooled.wrappedBuffer(ChatServer.packet(command, body)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Packets of this command the app sent for user 1001. */
    private int sent(int command) {
        int n = 0;
        // Each received row holds the command at index 0 and the sending user id at index 1.
        for (int[] r : server.received) if (r[0] == command && r[1] == 1001) n++;
        return n;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private void openGroup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("group_id", 501);
        Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Opening the group chat makes the app load the group's members; the test waits until all
        // three are in memory.
        AppHost.waitFor(() -> cm.findGroupById(501).members.size() == 3);
    }

    private static Set<Integer> ids(List<ChatItem> items) {
        Set<Integer> s = new TreeSet<>();
        for (ChatItem i : items) s.add(i.chatId);
        return s;
    }

    private Set<Integer> storedMembers(int groupId) {
        Set<Integer> s = new TreeSet<>();
        // Reads member ids from the database rather than memory, so tests can check both;
        // try-with-resources closes the cursor.
        try (Cursor c = cm.dbManager.dbHelper.queryGroupMemberIds(groupId)) {
            while (c.moveToNext()) s.add(c.getInt(0));
        }
        return s;
    }

    @Test
    public void lostConnectionRetriesShowsDialogAndNetworkBackReconnects() throws Exception {
        SocketMessageReceiver receiver = ChatManager.getSocketReceiver();
        int port = server.port(), httpPort = server.httpPort();
        // Once retries run out after the server closes, the receiver shows a dialog, leaves
        // retriesLeft at 0 and keeps a reconnect timer.
        server.close();
        AppHost.waitFor(ReplyHandlingTest::dialogShowing);
        assertEquals(0, receiver.retriesLeft);
        assertNotNull(field(receiver, "reconnectTimer"));

        // A new server on the same two ports, loaded from the saved data file, lets the reconnect
        // succeed.
        TestApp.server = server = new ChatServer(ChatServer.load(ChatServer.DATA_FILE), port, httpPort);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network plus the connectivity broadcast starts the reconnect;
        // afterwards the dialog is gone, retriesLeft is back to 3 and the timer is cleared.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> !dialogShowing() && server.isOnline(1001));
        assertEquals(3, receiver.retriesLeft);
        assertNull(field(receiver, "reconnectTimer"));
    }

    @Test
    public void lostConnectionWithNoScreenLeftStopsRetryingAndSchedulesTheTimer() throws Exception {
        SocketMessageReceiver receiver = ChatManager.getSocketReceiver();
        // With no activity left to show a dialog, losing the connection still uses up the retries
        // and schedules the timer, which the test cancels so it cannot fire later.
        ActivityStack.activityStack.clear();
        server.close();
        AppHost.waitFor(() -> field(receiver, "reconnectTimer") != null);
        assertEquals(0, receiver.retriesLeft);
        ((Timer) field(receiver, "reconnectTimer")).cancel();
    }

    @Test
    public void contactSyncIsMergedBeforeTheMainThreadGoesOn() {
        // The body carries contact 1002 and group 501; right after feed returns, allChats holds
        // only 1002 and the listeners heard the reply once, so the merge finished within that one
        // idle.
        feed(1011, new ChatServer.Body().i(1).i(2).i(1).i(1002).fixed("", 16).fixed("", 8).fixed("Mum", 32).fixed("", 32)
                .str("").i(1).i(501).fixed("Family", 32).done());
        assertEquals(new TreeSet<>(List.of(1002)), ids(cm.allChats));
        assertEquals(1, heard.stream().filter(m -> m.messageType == 1011).count());
    }

    @Test
    public void loginResultKeepsTimeOffsetResendsAndReportsAccountError() throws Exception {
        // A queued unsent message for 1002, which a successful login reply must send again.
        ChatMessage unsent = new ChatMessage();
        unsent.userId = 1002;
        unsent.content = "hi";
        unsent.setCreateTimeMillis(System.currentTimeMillis());
        cm.sendingMessages.add(unsent);
        int talks = sent(1003), lists = sent(1010);
        // Server clock ten minutes ahead, sent as a 14-digit yyyyMMddHHmmss string; second
        // precision plus elapsed time is why the offset is checked within 2000 ms.
        long serverTime = System.currentTimeMillis() + 600000;
        feed(2054, new ChatServer.Body().i(0).fixed(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(serverTime)), 14).done());
        assertEquals(600000, StoragePaths.getServerTimeOffset(), 2000);
        // The successful reply causes one more 1003 packet, for the queued message, and one more
        // 1010 packet; a status of -201 instead shows account_err.
        AppHost.waitFor(() -> sent(1003) == talks + 1 && sent(1010) == lists + 1);

        feed(2054, new ChatServer.Body().i(-201).done());
        assertEquals(text(R.string.account_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyReplyReachesItsHandlerAndErrorCodesShowTheirTexts() {
        // Each of these 22 commands, carrying 128 zero bytes, must reach the listeners exactly
        // once and in the order fed.
        int[] toListeners = {1004, 1008, 1015, 2010, 2016, 2017, 2020, 2022, 2024, 2026, 2028, 2030, 2032, 2033,
                2035, 2037, 2041, 2044, 2047, 2048, 2050, 2051};
        int lists = sent(1010);
        for (int c : toListeners) feed(c, new byte[128]);
        // 1012 and 1016 reach no listener; together they make the app send two 1010 packets.
        feed(1012, new byte[4]);
        feed(1016, new byte[4]);
        int[] got = heard.stream().mapToInt(m -> m.messageType).toArray();
        assertEquals(Arrays.toString(toListeners), Arrays.toString(got));
        AppHost.waitFor(() -> sent(1010) == lists + 2);

        int[] reporters = {1004, 1011, 1015, 2016, 2020, 2022, 2024, 2026, 2028, 2030, 2032, 2035, 2041, 2044, 2047, 2050};
        for (int i = 0; i < reporters.length; i++) {
            // The first int alternates 4000 and 4001, with 124 bytes padding the body to 128; 4000
            // must show tip_no_user and 4001 tip_no_group for each of these commands.
            feed(reporters[i], new ChatServer.Body().i(4000 + i % 2).bytes(new byte[124]).done());
            assertEquals("reply " + reporters[i], text(i % 2 == 0 ? R.string.tip_no_user : R.string.tip_no_group),
                    ShadowToast.getTextOfLatestToast());
        }
        Set<String> texts = new HashSet<>();
        // Of the 19 codes 4000 to 4018, 4002 and 4012 show no toast and the other 17 each show a
        // distinct text.
        for (int code = 4000; code <= 4018; code++) {
            int shown = ShadowToast.shownToastCount();
            feed(2016, new ChatServer.Body().i(code).done());
            if (code == 4002 || code == 4012) assertEquals(shown, ShadowToast.shownToastCount());
            else texts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(17, texts.size());
        assertTrue(texts.containsAll(Arrays.asList(text(R.string.tip_no_user), text(R.string.tip_no_group),
                text(R.string.tip_not_in_group), text(R.string.tip_not_friend), text(R.string.tip_server_err))));
    }

    private void groupEvent(int member, String name, int status, String tip) {
        // Layout: member id, a 32-byte name, group 501, a 64-byte tip and the status; every event
        // adds its tip as the last chat message.
        feed(2045, new ChatServer.Body().i(member).fixed(name, 32).i(501).fixed(tip, 64).i(status).done());
        List<ChatMessage> rows = cm.messages;
        assertEquals(tip, rows.get(rows.size() - 1).content);
    }

    @Test
    public void groupEventsChangeTheGroupAndShowTheirTips() {
        openGroup();
        GroupItem group = cm.findGroupById(501);
        // Status 1 for another member removes 1003 from memory and from the database; status 2
        // renames the group.
        groupEvent(1003, "", 1, "Dad left");
        assertNull(group.findMember(1003));
        assertEquals(new TreeSet<>(Arrays.asList(1001, 1002)), storedMembers(501));

        groupEvent(1001, "Home", 2, "Renamed to Home");
        assertEquals("Home", group.nickname);

        int members = sent(1014), lists = sent(1010);
        // Status 0 for a new member makes the app send at least two 1014 packets; status 0 for the
        // signed-in user instead requests the list with 1010.
        groupEvent(1004, "", 0, "Tom joined");
        AppHost.waitFor(() -> sent(1014) >= members + 2);
        groupEvent(1001, "", 0, "You joined");
        AppHost.waitFor(() -> sent(1010) == lists + 1);

        groupEvent(1002, "", 3, "Mum was removed");
        assertNull(group.findMember(1002));

        // Status 1 for the signed-in user drops the group from memory and the database; the rename
        // after it must still add its tip although the group is gone.
        groupEvent(1001, "", 1, "You left");
        assertNull(cm.findGroupById(501));
        assertFalse(cm.dbManager.dbHelper.isGroupExists(501));

        groupEvent(1002, "Our home", 2, "Renamed to Our home");
    }

    @Test
    public void groupMembersUpdateMergesStoresVersionAndSyncs() {
        openGroup();
        GroupItem group = cm.findGroupById(501);
        assertEquals(1, group.version);
        assertEquals(new TreeSet<>(Arrays.asList(1001, 1002, 1003)), storedMembers(501));

        // Version 2 of group 501 with four members: 1001 and 1002 stay under new names, 1003 is
        // gone, and 1004 and 1005 join, sharing the chat entries' objects.
        feed(1015, new ChatServer.Body().i(1).i(501).i(2).i(4).i(1001).fixed("Lily", 32).str("").i(1002).fixed("Mummy", 32)
                .str("mum.png").i(1004).fixed("Tom", 32).str("").i(1005).fixed("Ann", 32).str("").done());
        Set<Integer> now = new TreeSet<>(Arrays.asList(1001, 1002, 1004, 1005));
        assertEquals(now, ids(group.members));
        assertSame(cm.findChatById(1004), group.findMember(1004));
        assertEquals(2, group.version);
        assertEquals(2, cm.dbManager.dbHelper.getGroupVersion(501));
        assertEquals(now, storedMembers(501));
    }

    private static byte[] verifications(Object... entries) {
        // Entries come in triples of message id, user id and nickname; the count written first is
        // the number of triples.
        ChatServer.Body body = new ChatServer.Body().i(entries.length / 3);
        for (int i = 0; i < entries.length; i += 3) {
            body.i((Integer) entries[i]).i(0).i(1001).i((Integer) entries[i + 1]).fixed("hello", 64)
                    .fixed((String) entries[i + 2], 32).str("");
        }
        return body.done();
    }

    private static List<Integer> msgIds(List<VerificationMessage> list) {
        List<Integer> ids = new ArrayList<>();
        for (VerificationMessage v : list) ids.add(v.msgId);
        return ids;
    }

    @Test
    public void verificationListsAreMergedStoredNewestFirst() {
        feed(2017, verifications(5, 1002, "Mum", 9, 1003, "Dad"));
        List<VerificationMessage> recent = cm.recentMessages;
        // Newest first means descending message id: 9 before 5, both in memory and in the stored
        // list.
        assertEquals(Arrays.asList(9, 5), msgIds(recent));
        assertEquals(Arrays.asList(9, 5), msgIds(cm.dbManager.loadVerifications()));

        VerificationMessage dad = recent.get(0), mum = recent.get(1);
        mum.flag = 1;
        mum.verificationState = VerificationMessage.STATE_ACCEPTED;
        dad.verificationState = VerificationMessage.STATE_ACCEPTED;
        feed(2048, verifications(5, 1002, "Mummy", 7, 1004, "Tom", 9, 1003, "Dad"));
        // The merge slots 7 in order and updates Mum's existing entry in place, which had flag 1,
        // resetting its state to 0 and taking the new nickname, while Dad keeps accepted; the
        // database ends with three rows.
        assertEquals(Arrays.asList(9, 7, 5), msgIds(recent));
        assertEquals(0, mum.verificationState);
        assertEquals("Mummy", mum.nickname);
        assertEquals(VerificationMessage.STATE_ACCEPTED, dad.verificationState);
        assertEquals(3, cm.dbManager.loadVerifications().size());
    }

    @Test
    public void friendReplySendsQueryAndShowsItsText() {
        int lists = sent(1010);
        // A friend reply naming user 1004 sends one 2009 query and toasts its text; naming the
        // signed-in user 1001 instead requests the list with a 1010 packet.
        feed(2033, new ChatServer.Body().i(1004).i(0).fixed("Tom is your friend now", 64).i(1).done());
        AppHost.waitFor(() -> sent(2009) == 1);
        assertEquals("Tom is your friend now", ShadowToast.getTextOfLatestToast());

        feed(2033, new ChatServer.Body().i(1001).i(0).fixed("Friends list changed", 64).i(1).done());
        AppHost.waitFor(() -> sent(1010) == lists + 1);
        assertEquals("Friends list changed", ShadowToast.getTextOfLatestToast());
    }
}
