// The start command (see README): runs the chat server stand-in on this machine, plays the launcher
// host for one user, opens MainActivity under Robolectric, lets it sign in and sync its contacts,
// prints the conversation list and writes a picture of the screen; with start.peer, a second user
// signs in by a plain socket client, gets what the app types and answers.
package com.evletix.chatserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evletix.chat.R;
import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.InputActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.talk.ChatItem;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ChatServer.Data data = ChatServer.load(ChatServer.DATA_FILE);
        int user = Integer.getInteger("start.user", data.users.get(0).id);
        ChatServer server = new ChatServer(data, 0, 0);
        AppHost.useServer(server);
        AppHost.play(AppHost.LAUNCHER, user, "start");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> {
            ListView list = main.findViewById(R.id.listview);
            return list != null && list.getCount() > 0;
        });
        ListView list = main.findViewById(R.id.listview);
        System.out.println("Conversation list of user " + user + ":");
        for (ChatItem item : ChatManager.getInstance().visibleItems) {
            System.out.println("  " + item.getDisplayName() + " | " + item.getDisplayLastMessage() + " | unread " + item.unreadCount);
        }
        snapshot(main, "target/start.png");

        Integer peer = Integer.getInteger("start.peer");
        if (peer != null) {
            try (ChatClient client = new ChatClient("127.0.0.1", server.port(), peer)) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (((ChatItem) list.getItemAtPosition(i)).chatId == peer) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
                chat.findViewById(R.id.btn_input).performClick();
                ShadowActivity.IntentForResult ask = shadowOf(chat).getNextStartedActivityForResult();
                InputActivity input = Robolectric.buildActivity(InputActivity.class, ask.intent).setup().get();
                ((EditText) input.findViewById(R.id.et_input)).setText(System.getProperty("start.say", "hello"));
                input.findViewById(R.id.btn_send).performClick();
                shadowOf(chat).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
                AppHost.waitFor(() -> true);
                ByteBuffer got = client.await(1005);
                String text = got == null ? null : ChatClient.text(got);
                System.out.println("User " + peer + " received: " + text);
                client.sendText(user, false, "got it: " + text);
                AppHost.waitFor(() -> {
                    for (ChatMessage m : ChatManager.getInstance().messages) {
                        if (m.content != null && m.content.startsWith("got it")) return true;
                    }
                    return false;
                });
                System.out.println("User " + user + " shows the answer: got it: " + text);
                snapshot(chat, "target/start-chat.png");
            }
        }
        server.close();
    }

    private static void snapshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
