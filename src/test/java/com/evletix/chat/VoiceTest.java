/*
 * Exercises voice messages in ChatActivity: recording by holding the talk button, dropping short
 * or slid-out recordings, the time limit, playback, the proximity sensor's switch to the earpiece,
 * and saving received files. setUp starts a fresh server and installs a media info provider that
 * makes a file's duration equal to its size in bytes. It also adds a proximity sensor, signs in as
 * 1001 and opens the chat with 1002, while a ChatClient logged in as 1002 sends and receives on
 * the other side. Tests press the button, write a file of the wanted length, and advance the main
 * looper's clock to reach time limits.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.adapter.ChatMsgAdapter;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.utils.FileUtil;
import com.evletix.chat.utils.StoragePaths;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatClient;
import com.evletix.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private ChatServer server;
    private ChatClient mum;
    private ChatActivity chat;
    private View talk;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        // The device's decoder: a voice file lasts one millisecond per byte (the microphone writes them in record()).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Walks every file under the storage root and matches it to the requested source. A
            // source that matches no file, or an I/O error, gives null, so the player gets no
            // info.
            try (Stream<Path> files = Files.walk(Paths.get(StoragePaths.rootDir))) {
                return files.filter(p -> DataSource.toDataSource(p.toString()).equals(source)).findFirst()
                        .map(p -> new ShadowMediaPlayer.MediaInfo((int) p.toFile().length(), 0)).orElse(null);
            } catch (IOException e) {
                return null;
            }
        });
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 lets the playback test send 0 for near and 5 for far.
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors()).addSensor(proximity);
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        // Mounted external storage, so the recorder can create its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = TestApp.signIn();
        mum = new ChatClient("127.0.0.1", server.port(), 1002);
        chat = TestApp.openChat(main, 1002);
        talk = chat.findViewById(R.id.chat_speaking);
    }

    @After
    public void tearDown() throws Exception {
        mum.close();
        TestApp.stop();
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private void touch(int action, int dx, int dy) {
        int[] at = new int[2];
        talk.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Both event times are now; the point is the talk button's centre moved by dx and dy.
        chat.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + talk.getWidth() / 2 + dx, at[1] + talk.getHeight() / 2 + dy, 0));
    }

    /** Presses the talk button; the microphone then records the given milliseconds into the recorder's file. */
    private File record(int millis) throws IOException {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        File[] files = new File(FileUtil.getUserDirPath(1002, 1), "voice").listFiles();
        // The newest file by name order is taken as the recorder's, so names must sort in creation
        // order.
        File file = files[0];
        for (File f : files) if (f.getName().compareTo(file.getName()) > 0) file = f;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes that many zero bytes, so the media info provider reports that many
            // milliseconds.
            out.write(new byte[millis]);
        }
        return file;
    }

    private View view(int id) {
        return chat.findViewById(id);
    }

    /** Width in px that the chat gives the voice bubble of a sent row. */
    private int bubble(int row) {
        ListView list = chat.findViewById(R.id.chat_main);
        View v = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(R.id.tv_chatcontent_right)).getMaxWidth();
    }

    @Test
    public void holdRecordsReleaseSends_shortOrSlidOutIsDropped_limitSends() throws Exception {
        // 400 ms is too short: rl_short shows and the file is deleted.
        File file = record(400);
        touch(MotionEvent.ACTION_UP, 0, 0);
        assertEquals(View.VISIBLE, view(R.id.rl_short).getVisibility());
        assertFalse(file.exists());

        file = record(2000);
        // Moving up a whole button height leaves the button, which shows the cancel view.
        touch(MotionEvent.ACTION_MOVE, 0, -talk.getHeight());
        assertEquals(View.VISIBLE, view(R.id.rl_rcd_cancel).getVisibility());
        // Releasing outside the button drops the recording and deletes its file.
        touch(MotionEvent.ACTION_UP, 0, -talk.getHeight());
        assertFalse(file.exists());

        // A 3000 ms recording is sent when released inside the button.
        record(3000);
        touch(MotionEvent.ACTION_UP, 0, 0);
        ByteBuffer voice = mum.await(1005);
        assertEquals(ChatMessage.TYPE_VOICE, voice.getInt(28));
        assertEquals(3000, voice.getInt(32));

        // The button stays held with a 19800 ms file. After 16 s on the looper's clock the
        // countdown shows 4 (20 − 16), and after 4 more seconds the recording is sent with no
        // release.
        record(19800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, view(R.id.rl_time).getVisibility());
        assertEquals("4", ((TextView) view(R.id.tv_number)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        voice = mum.await(1005);
        assertEquals(19800, voice.getInt(32));
        // The bubble grows with the length, to about 200 px near the 20 s limit.
        assertTrue(bubble(0) > 30 && bubble(0) < bubble(1));
        // Row 0 holds the 3000 ms message and row 1 the 19800 ms one.
        assertEquals(199, bubble(1));
    }

    private void receiveVoice(int millis) throws IOException {
        // The declared length equals the byte count, so the saved file's size and its played
        // duration agree.
        mum.send(1003, new ChatServer.Body().i(1002).i(1).i(1001).i(0).i(ChatMessage.TYPE_VOICE).i(millis).bytes(new byte[millis])
                .fixed("20240101120000", 14).done());
    }

    @Test
    public void tapPlaysAndStops_nextUnreadPlaysAfter_proximitySwitchesEarpiece() throws Exception {
        List<ChatMessage> messages = ChatManager.getInstance().messages;
        receiveVoice(1500);
        // Each message is awaited before the next is sent, so their order in messages is fixed.
        AppHost.waitFor(() -> messages.size() == 1);
        receiveVoice(2500);
        AppHost.waitFor(() -> messages.size() == 2);
        // BaseFragment skips the chat page's first showing; showing it again registers the proximity sensor.
        ViewPager pages = chat.findViewById(R.id.viewpager);
        pages.setCurrentItem(1);
        pages.setCurrentItem(0);
        // Runs the pending main-thread work from both page changes before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chat.findViewById(R.id.chat_main);
        View first = list.getChildAt(0).findViewById(R.id.tv_chatcontent_left);
        // Tapping the first, 1500 ms message starts the player.
        first.performClick();
        MediaPlayer player = ((ChatMsgAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).voicePlayer.player;
        assertTrue(player.isPlaying());
        AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
        Sensor proximity = sensors().getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // A reading of 0 puts audio in MODE_IN_COMMUNICATION. A reading of 5, the maximum range,
        // returns it to MODE_NORMAL with the speakerphone on and the speaker notice shown.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5}).build());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tv_speaker_change).getVisibility());

        // A second tap on the playing message stops it.
        first.performClick();
        assertFalse(player.isPlaying());

        first.performClick();
        // A third tap plays it again. After 1600 ms, just past its 1500 ms length, the player has
        // moved on to the second message's file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(messages.get(1).content), shadowOf(player).getDataSource());
    }

    @Test
    public void receivedVoiceIsSavedBesideFilesThatInterruptedSavesLeft() throws Exception {
        // Both names a save tries (time in ms + "_temp", then + "-") are taken for the next seconds.
        File voice = new File(FileUtil.getUserDirPath(1002, 1), "voice");
        voice.mkdirs();
        // Covers the next 5000 ms, one pair of names for each millisecond, so any save in that
        // window finds both names in use.
        for (long t = System.currentTimeMillis(), end = t + 5000; t < end; t++) {
            new File(voice, t + "_temp").createNewFile();
            new File(voice, t + "-").createNewFile();
        }
        List<ChatMessage> messages = ChatManager.getInstance().messages;
        receiveVoice(1500);
        AppHost.waitFor(() -> messages.size() == 1);
        // content is the saved file's path, and the file still has all 1500 bytes, so the save
        // found a free name.
        assertEquals(1500, new File(messages.get(0).content).length());
    }
}
