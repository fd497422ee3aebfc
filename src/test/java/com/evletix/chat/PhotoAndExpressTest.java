/*
 * Drives the camera, album, address and emoji screens under Robolectric against a local ChatServer
 * started by TestApp, with the launcher user 1001 played by AppHost. Lens replaces the platform
 * camera so a shot delivers a chosen JPEG on the main looper and opening can be held back by a
 * latch; its static fields outlive a test, so setUp resets the latch and the opened camera. Chat
 * tests go through openChat and tapTile, build the started activity from the captured intent and
 * feed its result back with receiveResult, after which Mum's ChatClient awaits the forwarded
 * packet. tearDown closes that client before stopping the server.
 */
package com.evletix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.chat.activity.ChatActivity;
import com.evletix.chat.activity.MainActivity;
import com.evletix.chat.activity.TakePhotoActivity;
import com.evletix.chat.fragment.AddrFragment;
import com.evletix.chat.fragment.CollectExpressFragment;
import com.evletix.chat.fragment.DefalutExpressFragment;
import com.evletix.chat.talk.ChatManager;
import com.evletix.chat.talk.ChatMessage;
import com.evletix.chat.view.ExpressionGridView;
import com.evletix.chatserver.AppHost;
import com.evletix.chatserver.ChatClient;
import com.evletix.chatserver.ChatServer;
import com.photoselector.model.PhotoModel;
import com.viewpagerindicator.CirclePageIndicator;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndExpressTest {
    private ChatServer server;
    private ChatClient mum;

    /** The camera: hands the picture callback a real JPEG after the shot; opening waits while {@code opening} is held. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * Static so a test can choose the bytes before the shot; every test that uses the shadow
         * assigns its own.
         */
        static byte[] jpeg;
        static CountDownLatch opening;
        static Camera opened;
        @RealObject
        private Camera real;

        @Implementation
        protected static Camera open(int cameraId) {
            try {
                // A non-null latch blocks open until the test counts it down, which models a
                // camera that opens late.
                if (opening != null) opening.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Remembering the camera lets a test check afterwards whether the screen released it.
            return opened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // The callback is posted rather than run, so it fires only when the test idles the
            // main looper, which is why every shutter click is followed by idle().
            new Handler(Looper.getMainLooper()).post(() -> jpegCallback.onPictureTaken(jpeg, real));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        AppHost.play(AppHost.LAUNCHER, 1001, "kids");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Lens.opening = null;
        Lens.opened = null;
    }

    @After
    public void tearDown() throws Exception {
        if (mum != null) mum.close();
        TestApp.stop();
    }

    /**
     * A blank bitmap of the given size compressed at quality 90, giving bytes that BitmapFactory
     * decodes back to width by height.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> main.findViewById(R.id.listview) != null);
        return main;
    }

    /** Signs in, opens the chat with Mum from the conversation list, and turns to the express page. */
    private ChatActivity openChat() throws Exception {
        MainActivity main = TestApp.signIn();
        mum = new ChatClient("127.0.0.1", server.port(), 1002);
        ChatActivity chat = TestApp.openChat(main, 1002);
        ((ViewPager) chat.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the pager is the express page; idling lets its tiles lay out so tapTile can
        // find their view holders.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** Taps a tile of the express page (1 album, 2 camera) and gives the activity it starts for a result. */
    private static Intent tapTile(ChatActivity chat, int position) {
        RecyclerView tiles = chat.findViewById(R.id.recycle);
        // findViewHolderForAdapterPosition gives null for a tile that has not been laid out, which
        // would end the test with a NullPointerException.
        tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gif_imageview).performClick();
        // The intent object itself is returned so receiveResult can later match it to the request
        // that started the activity.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    /**
     * Reads the private previewing flag by reflection; an absent field becomes an AssertionError
     * rather than a silent false.
     */
    private static boolean previewing(TakePhotoActivity photo) {
        try {
            Field f = TakePhotoActivity.class.getDeclaredField("previewing");
            f.setAccessible(true);
            return f.getBoolean(photo);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Camera.CameraInfo camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Test
    @Config(shadows = Lens.class)
    public void cameraShootsDeletesRetakesSwitchesAndTheSavedPhotoIsSent() throws Exception {
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270; the screen is
        // expected to start on camera 1.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        Lens.jpeg = jpeg(400, 300);
        ChatActivity chat = openChat();
        Intent take = tapTile(chat, 2);
        TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class, take).setup().get();
        SurfaceView surface = photo.findViewById(R.id.surfaceView);
        // The fake surface never calls its callbacks by itself, so the test tells each registered
        // callback that the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        AppHost.waitFor(() -> previewing(photo));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        File file = new File(take.getStringExtra("path"));

        photo.findViewById(R.id.rl_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 400 by 300 shot is saved 300 wide and 400 tall, a quarter turn from the frame the
        // camera delivered.
        Bitmap shot = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, shot.getWidth());
        assertEquals(400, shot.getHeight());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.rl_save).getVisibility());
        // Deleting removes the saved file and brings back the shutter for a retake.
        photo.findViewById(R.id.rl_delete).performClick();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.rl_photo).getVisibility());

        // Switching reopens on camera 0, the back camera, before the second shot is taken and
        // saved.
        photo.findViewById(R.id.rl_change).performClick();
        AppHost.waitFor(() -> previewing(photo));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        photo.findViewById(R.id.rl_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        photo.findViewById(R.id.rl_save).performClick();
        assertTrue(photo.isFinishing());
        // The two activities were built separately, so the photo screen's result is handed to the
        // chat by hand.
        shadowOf(chat).receiveResult(take, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        ByteBuffer sent = mum.await(1005);
        // The image type is read at byte 28 and the file length at byte 32 of the packet Mum's
        // client got, tying the message to the saved file.
        assertEquals(ChatMessage.TYPE_IMAGE, sent.getInt(28));
        assertEquals(file.length(), sent.getInt(32));
    }

    @Test
    @Config(shadows = Lens.class)
    public void shotThatCannotBeDecodedOrWrittenOffersRetakeNotSave() throws Exception {
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class, new Intent().putExtra("path", file.getPath())).setup().get();
        // The activity is itself the surface callback, so surfaceCreated is called on it directly.
        photo.surfaceCreated(((SurfaceView) photo.findViewById(R.id.surfaceView)).getHolder());
        AppHost.waitFor(() -> previewing(photo));
        // With invalid data refused, the three junk bytes fail to decode and the screen must keep
        // save hidden.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Lens.jpeg = new byte[]{1, 2, 3};
        photo.findViewById(R.id.rl_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, photo.findViewById(R.id.rl_save).getVisibility());
        photo.findViewById(R.id.rl_delete).performClick();

        // A directory now sits at the photo path, so writing the valid JPEG fails; save stays
        // hidden while delete, the way back to a retake, stays visible.
        file.mkdirs();
        Lens.jpeg = jpeg(400, 300);
        photo.findViewById(R.id.rl_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, photo.findViewById(R.id.rl_save).getVisibility());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.rl_delete).getVisibility());
    }

    @Test
    @Config(shadows = Lens.class)
    public void cameraThatOpensAfterTheSurfaceIsGoneIsReleased() {
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        // The latch holds open back, yet surfaceCreated still returns, so opening runs off the
        // main thread and the surface is destroyed before the camera exists; the late camera must
        // still end up released.
        Lens.opening = new CountDownLatch(1);
        TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class, new Intent().putExtra("path", "shot.jpg")).setup().get();
        SurfaceHolder holder = ((SurfaceView) photo.findViewById(R.id.surfaceView)).getHolder();
        photo.surfaceCreated(holder);
        photo.surfaceDestroyed(holder);
        Lens.opening.countDown();
        AppHost.waitFor(() -> Lens.opened != null && shadowOf(Lens.opened).isReleased());
    }

    /** The picture of the sent image in a row of the chat. */
    private static View image(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.tv_image_right).findViewById(R.id.iv_show_image);
    }

    @Test
    public void albumPicksAtMostThreeEachIsSentShownAndPreviewed() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Four 320 by 240 pictures in the public Pictures folder, one more than the selector lets
        // the user pick.
        for (int i = 0; i < 4; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(pictures, i + ".jpg"))) {
                out.write(jpeg(320, 240));
            }
        }
        ChatActivity chat = openChat();
        Intent pick = tapTile(chat, 1);
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, pick).setup().get();
        // The selector's content root holds the grid as child 0 and, as child 1, the control whose
        // click finishes with the picks.
        ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        // Child 0 of each cell toggles it and child 1 is its CheckBox; the fourth tap shows
        // reach_max_limit and leaves the fourth box unchecked, so three image messages reach Mum.
        for (int i = 0; i < 4; i++) ((ViewGroup) grid.getChildAt(i)).getChildAt(0).performClick();
        assertEquals(chat.getString(R.string.reach_max_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) ((ViewGroup) grid.getChildAt(3)).getChildAt(1)).isChecked());
        root.getChildAt(1).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        for (int i = 0; i < 3; i++) assertEquals(ChatMessage.TYPE_IMAGE, mum.await(1005).getInt(28));

        ListView list = chat.findViewById(R.id.chat_main);
        // Row 1 holds the second sent picture; the 320 by 240 image is shown at 160 by 120,
        // keeping its 4:3 ratio.
        AppHost.waitFor(() -> list.getChildCount() >= 3 && image(list, 1).getLayoutParams().width == 160);
        assertEquals(120, image(list, 1).getLayoutParams().height);
        image(list, 1).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        List<PhotoModel> photos = (List<PhotoModel>) preview.getSerializableExtra("photos");
        assertEquals(3, photos.size());
        // The preview gets all three photos, and its position points at the one whose path is the
        // content of message 1, the tapped row.
        assertEquals(ChatManager.getInstance().messages.get(1).content, photos.get(preview.getIntExtra("position", -1)).getOriginalPath());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void addressRowStartsTheAddFriendAppOnlyWhenInstalled() {
        MainActivity main = start();
        AddrFragment addr = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof AddrFragment) addr = (AddrFragment) f;
        ListView rows = (ListView) addr.getView();
        // hdpi has density 1.5, so the row text size of 42 scaled comes to about 63 pixels; the
        // delta allows half a pixel.
        assertEquals(42 * 1.5f, ((TextView) rows.getChildAt(0)).getTextSize(), 0.5f);
        // With the plugin package absent, tapping row 1 starts nothing and only writes a log under
        // the AddrFragment tag.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("AddrFragment").size() > 0);

        String pkg = "com.evletix.plugin.addfriend";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Installing the package and a launcher activity for it lets the package manager resolve
        // the launch intent, so the same tap now starts an activity in that package.
        shadowOf(main.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".MainActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertEquals(pkg, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Touches the grid at the middle of a cell's emoji. */
    private static void touch(GridView grid, int action, View cell) {
        View face = cell.findViewById(R.id.iv_face);
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the grid: the cell's offset plus the emoji view's offset in
        // the cell plus half its size.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getLeft() + face.getLeft() + face.getWidth() / 2f,
                cell.getTop() + face.getTop() + face.getHeight() / 2f, 0));
    }

    @Test
    public void emojiPagesOfEightLongPressPreviewAndCollectPage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DefalutExpressFragment emoji = new DefalutExpressFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, emoji).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = emoji.getView().findViewById(R.id.pager);
        // The emoji set fills two pages of eight; moving the indicator moves the pager with it.
        assertEquals(2, pager.getAdapter().getCount());
        ExpressionGridView grid = (ExpressionGridView) pager.getChildAt(0);
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(8, ((GridView) pager.getChildAt(1)).getAdapter().getCount());
        ((CirclePageIndicator) emoji.getView().findViewById(R.id.indicator)).setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // Waiting past the long-press timeout plus the tap timeout and a 50 ms margin lets the
        // long press fire and show the preview popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        PopupWindow preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(preview.isShowing());
        // Sliding onto another cell while pressed dismisses the first preview and shows a new one
        // for that cell; lifting then dismisses that one too.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        assertFalse(preview.isShowing());
        PopupWindow moved = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(moved.isShowing());
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(1));
        assertFalse(moved.isShowing());
        // A long press that the pager takes over ends it: a later plain slide shows no preview.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        touch(grid, MotionEvent.ACTION_CANCEL, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(3));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(3));

        // The collected-expression page replaces the emoji page in the same container and must be
        // shown.
        CollectExpressFragment collect = new CollectExpressFragment();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, collect).commitNow();
        assertTrue(collect.getView().isShown());
    }
}
