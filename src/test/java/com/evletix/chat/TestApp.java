/*
 * Sets up and tears down the app's environment for the Robolectric tests. start builds a
 * ChatServer from ChatServer.DATA_FILE and points AppHost at it, and stop closes it; both first
 * clear the app's static singletons through reflection. port and httpPort outlive a test, so after
 * the first start each new server is asked for the previous server's ports. signIn and openChat
 * are shared helpers that bring MainActivity to a synced list and then open a ChatActivity from
 * it.
 */
package com.evletix.chat;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.fragment.ChatFragment;
import com.evletix.chat.socket.ListenerRegistry;
import com.evletix.chat.socket.ServerAddress;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.DbManager;
import com.evletix.chat.utils.StoragePaths;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;

/** Runs a fresh chat server for each test and clears the app's singletons, which outlive a test in Robolectric's sandbox. */
public final class TestApp {
    /**
     * 0 until the first start, then the ports of the last server, which the next server reuses.
     */
    private static int port, httpPort;
    public static ChatServer server;

    public static ChatServer start() throws IOException {
        // Clears state before the new server loads, so nothing from an earlier test in the same
        // process reaches it.
        reset();
        server = new ChatServer(ChatServer.load(ChatServer.DATA_FILE), port, httpPort);
        port = server.port();
        httpPort = server.httpPort();
        AppHost.useServer(server);
        return server;
    }

    public static void stop() throws IOException {
        reset();
        // Null when stop runs with no successful start since the previous stop.
        if (server != null) server.close();
        server = null;
    }

    /** Starts MainActivity as the launcher does and waits for the sign-in and the contact sync. */
    public static MainActivity signIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for at least four items and an inflated list view.
        AppHost.waitFor(() -> ChatManager.getInstance().visibleItems.size() >= 4 && main.findViewById(R.id.listview) != null);
        return main;
    }

    /** Taps the conversation with chatId in the list and opens the chat that the tap starts. */
    public static ChatActivity openChat(MainActivity main, int chatId) {
        ListView list = main.findViewById(R.id.listview);
        int row = 0;
        while (ChatManager.getInstance().visibleItems.get(row).chatId != chatId) row++;
        // The row index serves as both position and id for the click.
        list.performItemClick(null, row, row);
        // The click only records an intent to start ChatActivity. Feeding that intent to a new
        // controller makes the chat actually run.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void reset() {
        // Clears connecting before destroy, then tears down the socket client.
        if (SocketClient.instance != null) {
            SocketClient.instance.connecting = false;
            SocketClient.instance.destroy();
        }
        Object manager = get(ChatManager.class, "instance");
        // Closes the database helper while the ChatManager is still reachable, so the next test
        // opens its own.
        if (manager != null) ((ChatManager) manager).dbManager.dbHelper.close();
        // Resets ChatManager's singleton and both of its receiver fields.
        for (String name : new String[]{"instance", "socketReceiver", "netStatusReceiver"}) set(ChatManager.class, name, null);
        // Each of these classes keeps its singleton in a static field named instance.
        for (Class<?> c : new Class<?>[]{DbManager.class, UserManager.class, ListenerRegistry.class, ServerAddress.class}) {
            set(c, "instance", null);
        }
        ChatFragment.instance = null;
        ActivityStack.activityStack.clear();
        StoragePaths.setLoggedIn(false);
    }

    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test as an AssertionError instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
