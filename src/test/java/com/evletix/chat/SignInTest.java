package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    @Test
    public void signInSyncsContacts() {
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> ChatManager.getInstance().visibleItems.size() >= 4);
        StringBuilder sb = new StringBuilder();
        for (ChatItem i : ChatManager.getInstance().visibleItems) sb.append(i.getDisplayName()).append(i.groupId).append(',');
        System.out.println("VISIBLE " + sb);
        for (int[] r : server.received) System.out.println("RECV " + r[0] + " " + r[1]);
        assertTrue(server.isOnline(1001));
    }
}
