/*
 * Robolectric tests of the conversation list and the chat screen for user 1001, with ChatClient
 * connections standing in for the other users on a local ChatServer. setUp starts the server,
 * switches the default time zone to GMT+8 and starts MainActivity, waiting until at least four
 * conversations are visible and the list view exists; tearDown closes the clients, stops the
 * server and restores the zone. The helpers build on each other: item finds a visible
 * conversation, tap clicks its row and returns the intent MainActivity started, openChat builds a
 * ChatActivity from that intent, and openInput and type drive InputActivity and pass its result
 * back through the request field. Private chats use group id -1, and group chats use chat id -1.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.InputActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.socket.MessageSender;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.talk.ContactComparator;
import com.evletix.chat.talk.IconResolver;
import com.evletix.chat.utils.ExpressUtil;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private ChatServer server;
    /**
     * Kept so a test can pause, stop, restart or destroy MainActivity the way a device does.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ListView conversations;
    private final List<ChatClient> clients = new ArrayList<>();
    private TimeZone zone;
    /**
     * The last startActivityForResult request recorded by openInput; type hands the input's result
     * back under its intent.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        // DateUtil takes "today" in GMT+8; the messages' times are written in the default zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // The same launcher call with user 1001 and "kids" also precedes the MainActivity setups
        // in BackgroundTest.
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        startMain();
    }

    private void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Four conversations are present at start-up; the removed-friend test later expects three
        // after dropping one contact.
        AppHost.waitFor(() -> ChatManager.getInstance().visibleItems.size() >= 4 && main.findViewById(R.id.listview) != null);
        conversations = main.findViewById(R.id.listview);
    }

    @After
    public void tearDown() throws Exception {
        for (ChatClient c : clients) c.close();
        TestApp.stop();
        TimeZone.setDefault(zone);
    }

    private ChatClient client(int id) throws Exception {
        // Each connection logs in to the server's port as the given user id and is tracked so
        // tearDown closes it.
        ChatClient c = new ChatClient("127.0.0.1", server.port(), id);
        clients.add(c);
        return c;
    }

    private static ChatItem item(int chatId, int groupId) {
        // Linear search by both ids; a missing item throws instead of returning null.
        for (ChatItem i : ChatManager.getInstance().visibleItems) if (i.chatId == chatId && i.groupId == groupId) return i;
        throw new AssertionError("no item " + chatId + "/" + groupId);
    }

    private View conversation(int position) {
        // A null convertView makes the adapter inflate a fresh row, so each call shows the
        // adapter's current data.
        return conversations.getAdapter().getView(position, null, conversations);
    }

    private Intent tap(int chatId, int groupId) {
        int p = ChatManager.getInstance().visibleItems.indexOf(item(chatId, groupId));
        // The position also serves as the row id; the returned intent is null if the click started
        // nothing.
        conversations.performItemClick(conversation(p), p, p);
        return shadowOf(main).getNextStartedActivity();
    }

    private ChatActivity openChat(int chatId, int groupId) {
        return Robolectric.buildActivity(ChatActivity.class, tap(chatId, groupId)).setup().get();
    }

    private InputActivity openInput(ChatActivity chat) {
        chat.findViewById(R.id.btn_input).performClick();
        // The chat's input button starts InputActivity for a result, and that request has to be
        // recorded before the input screen can be built from it.
        request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(InputActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(InputActivity.class, request.intent).setup().get();
    }

    private void type(ChatActivity chat, String text) {
        InputActivity input = openInput(chat);
        ((EditText) input.findViewById(R.id.et_input)).setText(text);
        input.findViewById(R.id.btn_send).performClick();
        // Robolectric does not deliver a finished activity's result, so the input's result code
        // and intent are passed to the chat by hand.
        shadowOf(chat).receiveResult(request.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    private static View row(ChatActivity chat, int i) {
        ListView list = chat.findViewById(R.id.chat_main);
        // A row built fresh from the chat list's adapter at index i.
        return list.getAdapter().getView(i, null, list);
    }

    private static ChatMessage last() {
        List<ChatMessage> m = ChatManager.getInstance().messages;
        // The newest message loaded for the open chat; it throws if none are loaded.
        return m.get(m.size() - 1);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int count(List<int[]> received, int command) {
        int n = 0;
        // The first value of each server record is the command number.
        for (int[] r : received) if (r[0] == command) n++;
        return n;
    }

    @Test
    public void conversationListShowsRecentChatFirstAndTapOpensChat() throws Exception {
        client(1004).sendText(1001, false, "hello from Tom");
        // A new message moves its conversation to the top.
        AppHost.waitFor(() -> ChatManager.getInstance().visibleItems.get(0).chatId == 1004);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) names.add(text(conversation(i), R.id.tv_nicname));
        assertEquals(Arrays.asList("Tom", "Dad", "Mum", "Family"), names);
        View tom = conversation(0);
        assertEquals("hello from Tom", text(tom, R.id.tv_message));
        // Today's messages show only HH:mm, and a conversation without messages shows an empty
        // time and no unread badge.
        assertTrue(text(tom, R.id.tv_sendtime).matches("\\d\\d:\\d\\d"));
        assertEquals("1", text(tom, R.id.tv_unread));
        assertEquals(View.VISIBLE, tom.findViewById(R.id.tv_unread).getVisibility());
        View dad = conversation(1);
        assertEquals("", text(dad, R.id.tv_sendtime));
        assertEquals(View.GONE, dad.findViewById(R.id.tv_unread).getVisibility());

        Intent intent = tap(1004, -1);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1004, intent.getIntExtra("user_id", 0));
        assertEquals(-1, intent.getIntExtra("group_id", 0));
        // Read, then back as a device does it: the chat pauses, the list resumes, the chat is destroyed.
        mainController.pause();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        mainController.stop();
        chat.pause();
        // The badge is cleared only once the list is back in front after the chat has paused; the
        // chat is destroyed afterwards, as a device does it.
        mainController.restart().start().resume();
        assertEquals(View.GONE, conversation(0).findViewById(R.id.tv_unread).getVisibility());
        chat.stop().destroy();
        // A group row passes group_id 501, and opening the chat sets it as ChatManager's current
        // group.
        intent = tap(-1, 501);
        assertEquals(501, intent.getIntExtra("group_id", 0));
        Robolectric.buildActivity(ChatActivity.class, intent).setup();
        assertEquals(501, ChatManager.getInstance().currentGroup.groupId);
    }

    @Test
    public void recentChatOfARemovedFriendLeavesTheOlderChatsListed() throws Exception {
        byte[] hi = "hi".getBytes();
        // A raw 1003 packet from user 1002 carrying "hi" and a 14-character timestamp, built field
        // by field instead of through sendText.
        client(1002).send(1003, new ChatServer.Body().i(1002).i(1).i(1001).i(0).i(0).i(hi.length).bytes(hi)
                .fixed("20240101120000", 14).done());
        AppHost.waitFor(() -> item(1002, -1).unreadCount == 1);
        server.removeFriend(1001, 1004);
        // The list request resyncs contacts from the server, so 1004 drops out of the local
        // contacts.
        MessageSender.sendListRequest(1001, ChatManager.getInstance().queryAddressVersion(1001));
        AppHost.waitFor(() -> ChatManager.getInstance().findChatById(1004) == null);
        client(1004).sendText(1001, false, "still here");
        // A text from the removed friend is still stored even though its conversation no longer
        // has a contact.
        AppHost.waitFor(() -> ChatManager.getInstance().queryMessages(1004, -1, 0) != null);
        String[] expressions = ExpressUtil.expressions;
        // The expressions array is saved before MainActivity is destroyed and put back afterwards,
        // so the rebuilt screen sees the same array.
        mainController.destroy();
        ExpressUtil.expressions = expressions;
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // With three conversations listed, 1002's chat still carries its last message and unread
        // count.
        AppHost.waitFor(() -> ChatManager.getInstance().visibleItems.size() == 3);
        assertEquals("hi", item(1002, -1).lastMessage);
        assertEquals(1, item(1002, -1).unreadCount);
    }

    @Test
    public void chatShowsLastTenAndPullAtTopLoadsTenOlder() {
        for (int i = 1; i <= 25; i++) {
            ChatMessage m = new ChatMessage();
            m.userId = 1002;
            m.groupId = -1;
            m.recvState = ChatMessage.RECV_STATE_RECEIVED;
            m.content = "m" + i;
            // Timestamps rise with i, so m25 is the newest of the 25.
            m.createTime = Long.toString(20240101120000L + i);
            ChatManager.getInstance().saveMessage(m);
        }
        ChatActivity chat = openChat(1002, -1);
        List<ChatMessage> messages = ChatManager.getInstance().messages;
        // Opening the chat loads only the newest ten, oldest first: m16 to m25.
        assertEquals(10, messages.size());
        assertEquals("m16", messages.get(0).content);
        assertEquals("m25", messages.get(9).content);

        ListView list = chat.findViewById(R.id.chat_main);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // With the list at its top, a 200 px drag down in one gesture loads ten older messages in
        // front: m6 to m15, so m16 moves to index 10.
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(20, messages.size());
        assertEquals("m6", messages.get(0).content);
        assertEquals("m16", messages.get(10).content);
    }

    @Test
    public void typedTextIsShownStoredSentAndAcknowledged() throws Exception {
        ChatClient mum = client(1002);
        ChatActivity chat = openChat(1002, -1);
        char[] typed = new char[400];
        Arrays.fill(typed, 'a');
        type(chat, new String(typed));

        ChatMessage sent = last();
        // The 400 typed characters are cut to 299 before sending.
        assertEquals(299, sent.content.length());
        assertEquals(ChatMessage.SEND_STATE_SENDING, sent.sendState);
        // While a message is being sent, the right-hand animation shows; once the server
        // acknowledges it, the animation becomes invisible and SENT is also stored in the
        // database.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.iv_anim_right).getVisibility());
        assertEquals(sent.content, ChatManager.getInstance().queryMessages(1002, -1, 0).get(0).content);
        // Mum's client receives the text as command 1005.
        assertEquals(sent.content, ChatClient.text(mum.await(1005)));
        AppHost.waitFor(() -> sent.sendState == ChatMessage.SEND_STATE_SENT);
        assertEquals(ChatMessage.SEND_STATE_SENT, ChatManager.getInstance().queryMessages(1002, -1, 0).get(0).sendState);
        assertEquals(View.INVISIBLE, row(chat, 0).findViewById(R.id.iv_anim_right).getVisibility());

        // Empty input sends nothing, so the chat still has one message.
        type(chat, "");
        assertEquals(1, ChatManager.getInstance().messages.size());
    }

    @Test
    public void unsentMessageShowsRetryTipAfterRestartAndTapResends() {
        ChatMessage m = new ChatMessage();
        m.userId = 1002;
        m.groupId = -1;
        m.content = "left unsent";
        // A message saved as still sending, which restarting the list screen then turns into
        // FAILED.
        m.sendState = ChatMessage.SEND_STATE_SENDING;
        m.setCreateTimeMillis(System.currentTimeMillis());
        ChatManager.getInstance().saveMessage(m);
        String[] expressions = ExpressUtil.expressions;
        mainController.destroy();
        ExpressUtil.expressions = expressions;
        startMain();

        ChatActivity chat = openChat(1002, -1);
        assertEquals(ChatMessage.SEND_STATE_FAILED, last().sendState);
        ImageView tip = row(chat, 0).findViewById(R.id.iv_anim_right);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // A failed message shows the retry tip drawable in place of the sending animation.
        assertEquals(R.mipmap.fb_msg_tip, shadowOf(tip.getDrawable()).getCreatedFromResId());
        // The count is taken before the tap, so the wait sees exactly one more 1003 command and
        // the message state changing to SENT.
        int before = count(server.received, 1003);
        tip.performClick();
        AppHost.waitFor(() -> count(server.received, 1003) == before + 1 && last().sendState == ChatMessage.SEND_STATE_SENT);
    }

    @Test
    public void receivedMessagesGoToTheirChat() throws Exception {
        ChatClient mum = client(1002);
        ChatClient dad = client(1003);
        ChatActivity chat = openChat(1002, -1);
        mum.sendText(1001, false, "for the open chat");
        AppHost.waitFor(() -> !ChatManager.getInstance().messages.isEmpty());
        assertEquals("for the open chat", last().content);
        // A message for the open chat is added to its list, while messages for other chats only
        // raise their unread counts.
        assertEquals("for the open chat", text(row(chat, 0), R.id.tv_chatcontent_left));
        dad.sendText(1001, false, "for another chat");
        AppHost.waitFor(() -> item(1003, -1).unreadCount == 1);
        // The true flag sends to group 501 instead of to a user.
        mum.sendText(501, true, "for the group");
        AppHost.waitFor(() -> item(-1, 501).unreadCount == 1);
        assertEquals(0, item(1002, -1).unreadCount);
        assertEquals(1, ChatManager.getInstance().messages.size());
        assertEquals("for the group", ChatManager.getInstance().queryMessages(-1, 501, 0).get(0).content);
        assertEquals("for the group", item(-1, 501).lastMessage);

        // What came while the app was away arrives with the next sign-in; the open chat shows only its own.
        client(1001).close();
        // Wait until the server counts 1001 as offline and the app's socket is disconnected, so
        // the next two texts are held on the server.
        AppHost.waitFor(() -> !server.isOnline(1001) && !SocketClient.instance.isConnected());
        mum.sendText(1001, false, "while away");
        dad.sendText(1001, false, "while away too");
        // Screen-on makes the app reconnect, and the held messages arrive then.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.waitFor(() -> item(1003, -1).unreadCount == 2 && ChatManager.getInstance().messages.size() > 1);
        // Only Mum's held text joins the open chat, and Dad's raises his unread count to 2.
        assertEquals(2, ChatManager.getInstance().messages.size());
        assertEquals("while away", last().content);
    }

    @Test
    public void notificationOnlyWhenNoChatMainOrCameraScreenIsOnTop() throws Exception {
        ChatClient dad = client(1003);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ChatActivity chat = openChat(1002, -1);
        dad.sendText(1001, false, "one");
        AppHost.waitFor(() -> item(1003, -1).unreadCount == 1);
        // With ChatActivity on top, a message for another chat posts no notification.
        assertNull(shadowOf(nm).getNotification(102));
        openInput(chat);
        dad.sendText(1001, false, "two");
        AppHost.waitFor(() -> item(1003, -1).unreadCount == 2);
        // With InputActivity on top, notification 102 is posted on channel "102", and that channel
        // has been created.
        assertNotNull(shadowOf(nm).getNotification(102));
        assertEquals("102", shadowOf(nm).getNotification(102).getChannelId());
        assertNotNull(nm.getNotificationChannel("102"));
    }

    @Test
    public void expressPageListsSortedEmojisAndTapSendsOne() throws Exception {
        ChatClient mum = client(1002);
        ChatActivity chat = openChat(1002, -1);
        ((ViewPager) chat.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Switching to page 1 builds the grid; idling the looper lays it out, so view holders
        // exist for the clicks below.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = chat.findViewById(R.id.recycle);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> labels = new ArrayList<>();
        // Position 0 is skipped; album and camera come before the emojis, which are in a fixed
        // order.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            labels.add(text(h.itemView, R.id.tv_name));
        }
        assertEquals(Arrays.asList(chat.getString(R.string.album), chat.getString(R.string.camera), "Smile", "Laugh", "Cry",
                "Angry", "Love", "Kiss", "Cool", "Sleepy", "Shy", "Surprised", "Sad", "Wink", "Like", "Bye", "Hug", "Star"), labels);
        IconResolver a = new IconResolver(), b = new IconResolver();
        a.iconSet = b.iconSet = "[express:1|Text=Smile]";
        // Two resolvers with the same icon set compare as equal.
        assertEquals(0, new ContactComparator().compare(a, b));

        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.gif_imageview).performClick();
        // Two quick taps, on Smile then Laugh, send only one message, the Smile expression.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.gif_imageview).performClick();
        assertEquals(1, ChatManager.getInstance().messages.size());
        assertEquals("[express:1|Text=Smile]", ChatClient.text(mum.await(1005)));
        View row = row(chat, 0);
        ImageView gif = row.findViewById(R.id.gv_gif_right);
        assertEquals(View.VISIBLE, gif.getVisibility());
        // The expression appears as the Smile GIF on the right, and the text view for it is
        // hidden.
        assertEquals(R.mipmap.exp_smile_g, shadowOf(gif.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.tv_chatcontent_right).getVisibility());
    }
}
