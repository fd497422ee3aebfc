/*
 * Robolectric tests of the app's work away from the chat screens: the service's offline-check
 * alarm, screen-off and screen-on broadcasts, the relogin teardown, the choice of knob encoder,
 * the delayed indicator in the network error dialog and the upgrade of an old database. Each test
 * starts a local ChatServer through TestApp in setUp and stops it in tearDown. tearDown first
 * clears KnobEventEncoderHelper's static getEncoderMethod, so a test that installs the getEncoder
 * proxy source does not leave it in place for later tests. knobCalls and knobScrollView are static
 * because getEncoder is a static method the helper calls by reflection.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evletix.chat.activity.InputActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.activity2.UserManager;
import com.evletix.chat.service.SptalkService;
import com.evletix.chat.socket.ServerAddress;
import com.evletix.chat.socket.SocketClient;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.view.CustomProgressDialog;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatServer;
import com.evletix.zmappupdate.UpdateManager;
import com.jx.knobencoder.KnobEventEncoder;
import com.jx.knobencoder.helper.KnobEventEncoderHelper;
import com.wang.avi.AVLoadingIndicatorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The server TestApp.start returned; the relogin test reads its online state and its received
     * records.
     */
    private ChatServer server;
    private Application app;
    /**
     * Shadow of the app's AlarmManager; nextCheckIn reads the scheduled offline check from it.
     */
    private ShadowAlarmManager alarms;
    /**
     * Filled by the getEncoder proxy; a static list outlives each test instance, so the test that
     * reads it clears it first.
     */
    private static final List<String> knobCalls = new ArrayList<>();
    private static View knobScrollView;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() throws Exception {
        // Putting null back makes later tests fall back to the dummy encoder, which the
        // dummy-encoder test expects.
        field(KnobEventEncoderHelper.class, "getEncoderMethod").set(null, null);
        TestApp.stop();
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on c itself and not inherited ones, which is
        // why the dummy-encoder test passes MainActivity's superclass; a renamed field fails with
        // NoSuchFieldException.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Milliseconds until the one scheduled offline check, once the service has scheduled it. */
    private long nextCheckIn() {
        // Polls until the service has scheduled something, then requires exactly one alarm whose
        // PendingIntent targets SptalkService; an alarm due at now + 45000 ms returns about 45000.
        AppHost.waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SptalkService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void offlineCheckWithoutMessagesReschedulesAndSignInCancels() throws Exception {
        UserManager.getInstance().setUserId(1003);
        // The service is created only after a user id is set, then gets its first start command
        // with start id 1.
        ServiceController<SptalkService> service = Robolectric.buildService(SptalkService.class).create().startCommand(0, 1);
        long delay = nextCheckIn();
        // The first check lands 30 to 60 seconds out, and no notification has been posted yet.
        assertTrue(delay > 30000 && delay <= 60000);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        // Backdating startTime by 31 minutes is what makes the next check move to 4 to 5 minutes
        // out.
        field(SptalkService.class, "startTime").set(service.get(), new Date(System.currentTimeMillis() - 31 * 60000L));
        // Firing the PendingIntent only records a started-service intent on the shadow, so the
        // test hands that intent to the same service controller with start id 2.
        alarms.getNextScheduledAlarm().operation.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        delay = nextCheckIn();
        assertTrue(delay > 4 * 60000 && delay <= 5 * 60000);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SptalkService.class);
        // The service has to be listed as running before ChatManager is created; with that,
        // creating the manager cancels the alarm and stops the service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        ChatManager.getInstance();
        AppHost.waitFor(() -> alarms.getScheduledAlarms().isEmpty());
        assertEquals(SptalkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenOffSchedulesCheckAndScreenOnReconnects() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered on the main looper, so it has to idle before screenOn is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApplication.getInstance().screenOn);
        // After screen-off the check is scheduled within one second.
        assertTrue(nextCheckIn() <= 1000);

        // The client is fetched before the screen-on broadcast, so waitFor watches the same
        // instance the broadcast reconnects.
        SocketClient client = SocketClient.getInstance(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.waitFor(client::isConnected);
        assertTrue(MyApplication.getInstance().screenOn);
    }

    @Test
    public void reloginClosesActivitiesAndTearsDownSession() {
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        // Signed in and synced: a contact sync still on its way would build a new manager after the teardown.
        MainActivity activity = TestApp.signIn();
        // The database handle is kept beforehand because the teardown nulls the ChatManager
        // instance.
        SQLiteDatabase db = ChatManager.getInstance().dbManager.dbHelper.database;

        app.sendBroadcast(new Intent("fwatch.ACTION_RELOGIN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ActivityStack.activityStack.isEmpty());
        assertFalse(db.isOpen());
        assertNull(TestApp.get(ChatManager.class, "instance"));
        assertNull(TestApp.get(ServerAddress.class, "instance"));
        assertNull(SocketClient.instance);
        // Each server record is an int array; the wait needs one with 1007 as its first value and
        // 1001 as its second, and also needs user 1001 to be offline.
        AppHost.waitFor(() -> !server.isOnline(1001) && server.received.stream().anyMatch(r -> r[0] == 1007 && r[1] == 1001));
    }

    @Test
    public void withoutSystemKnobHelperTheDummyEncoderIsUsedAndUpdateCheckFindsNothing() throws Exception {
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.waitFor(() -> activity.findViewById(R.id.listview) != null);
        // knobEventEncoder is declared on MainActivity's superclass, so the field is looked up
        // there.
        KnobEventEncoder encoder = (KnobEventEncoder) field(activity.getClass().getSuperclass(), "knobEventEncoder").get(activity);
        // Mode -1 and a null scroll view are what the encoder returns when no system helper is
        // installed; the key dispatch only has to go through without an error.
        assertEquals(-1, encoder.getMode());
        assertNull(encoder.getScrollView());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));

        // The update manager holds the activity's base context; no started activity and an
        // unfinished activity show that the check found nothing.
        assertSame(activity.getBaseContext(), UpdateManager.getInstance().context);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(ActivityStack.activityStack.isEmpty());
    }

    /** Plays the system's knob helper: hands out an encoder that records what the app tells it. */
    public static KnobEventEncoder getEncoder(Activity activity) {
        // A dynamic proxy that logs each call by method name, keeps setScrollView's argument and
        // returns null. Null is only right for void methods: a method returning a primitive, such
        // as getMode, would throw NullPointerException when the null is unboxed.
        return (KnobEventEncoder) java.lang.reflect.Proxy.newProxyInstance(KnobEventEncoder.class.getClassLoader(),
                new Class<?>[]{KnobEventEncoder.class}, (proxy, method, args) -> {
                    knobCalls.add(method.getName());
                    if (method.getName().equals("setScrollView")) knobScrollView = (View) args[0];
                    return null;
                });
    }

    @Test
    public void systemKnobEncoderGetsLifecycleKeysAndMessageList() throws Exception {
        knobCalls.clear();
        // getMethod finds this class's public static getEncoder(Activity), which the helper then
        // calls to get the recording proxy.
        field(KnobEventEncoderHelper.class, "getEncoderMethod").set(null, BackgroundTest.class.getMethod("getEncoder", Activity.class));
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> activity.findViewById(R.id.listview) != null);
        // Runs main-thread work posted up to 100 ms ahead; after that the message list should
        // already be set as the encoder's scroll view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(activity.findViewById(R.id.listview), knobScrollView);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(knobCalls.containsAll(java.util.Arrays.asList("onCreate", "onResume", "dispatchKeyEvent")));
    }

    @Test
    public void netErrorDialogShowsIndicatorAfterDelayAndHides() {
        InputActivity activity = Robolectric.buildActivity(InputActivity.class).setup().get();
        activity.showNetErrorDialog();
        CustomProgressDialog dialog = (CustomProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.setMessage("offline");
        TextView message = dialog.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("offline", message.getText().toString());

        AVLoadingIndicatorView indicator = dialog.findViewById(R.id.AVLoadingIndicatorView);
        // The indicator starts exactly at 500 ms: at 499 ms mStartTime is still -1, and one more
        // millisecond sets it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(-1, indicator.mStartTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(indicator.mStartTime > 0);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        activity.hideNetErrorDialog();
        assertFalse(dialog.isShowing());

        // Shown again and hidden before its delay ends, the dialog leaves the indicator gone and
        // never started, even 500 ms later.
        activity.showNetErrorDialog();
        assertTrue(dialog.isShowing());
        activity.hideNetErrorDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(-1, indicator.mStartTime);
    }

    @Test
    public void version1DatabaseIsUpgradedOnOpen() {
        UserManager.getInstance().setUserId(1001);
        // The file name is the user id followed by the base name, so setting user 1001 first makes
        // ChatManager open this same file.
        File file = app.getDatabasePath("1001watchChat.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE twatchphonefriends (_id INTEGER PRIMARY KEY,user_id INTEGER,telephone_number TEXT,mark_name TEXT)");
        old.execSQL("CREATE TABLE twacthfriendsmsg (_id INTEGER PRIMARY KEY,user_id INTEGER,friend_id INTEGER,nicname TEXT,mark_name TEXT,friend_type INTEGER,user_icon TEXT,telephone_number TEXT)");
        old.execSQL("INSERT INTO twatchphonefriends (user_id, telephone_number) VALUES (1001, '5550100')");
        // Version 1 holds both tables without the columns that later versions add.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = ChatManager.getInstance().dbManager.dbHelper.database;
        // Opening through ChatManager upgrades to version 3, keeps the existing phone row and adds
        // short_phone_number and user_icon to the phone-friends table.
        assertEquals(3, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT telephone_number, short_phone_number, user_icon FROM twatchphonefriends", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("5550100", c.getString(0));
        }
        // The query only proves that the column exists; SQLite fails to prepare a query naming a
        // missing column.
        db.rawQuery("SELECT short_phone_number FROM twacthfriendsmsg", null).close();
    }
}
