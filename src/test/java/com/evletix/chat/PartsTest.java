/*
 * Checks small app parts one at a time under Robolectric, each by driving it directly and checking
 * what it hands back or shows. The DataController test sends every call through remote(), so
 * asInterface must build a proxy and each argument, result and thrown runtime exception crosses a
 * Parcel. The Glide checks feed SimpleResource wrappers into the transcoders.
 * ActivityStack.activityStack is static, so tearDown empties it after every test and nothing
 * pushed there in one test reaches the next.
 */
package com.evletix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.evletix.chat.activity.InputActivity;
import com.evletix.chat.activity2.ActivityStack;
import com.evletix.chat.utils.ExceptionInterceptor;
import com.evletix.chat.view.FilterTextWatcher;
import com.jx.launcher.DataController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @After
    public void tearDown() {
        ActivityStack.activityStack.clear();
    }

    /** A binder of another process: no local interface, and a thrown exception comes back in the reply, as the driver does. */
    private static IBinder remote(final Binder stub) {
        // The wrapper never attaches an interface, so queryLocalInterface returns null and
        // asInterface falls back to the generated proxy, as for a binder of another process.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                try {
                    // Passing the raw transaction on lets the stub's own onTransact read the
                    // arguments and write the result, so both halves of the generated code run.
                    return stub.transact(code, data, reply, flags);
                } catch (RuntimeException e) {
                    // Rewinding first overwrites whatever the stub wrote before throwing; the
                    // proxy's readException then finds the exception header at the start and
                    // rethrows it with its message, as the "no user" check relies on.
                    reply.setDataPosition(0);
                    reply.writeException(e);
                    return true;
                }
            }
        };
    }

    @Test
    public void dataControllerCallsGoThroughProxyAndStub() throws RemoteException {
        final List<String> refreshed = new ArrayList<>();
        DataController.Stub launcher = new DataController.Stub() {
            public byte[] getData() { return new byte[]{1, 2}; }
            public String getLabel() { return "label"; }
            public String getName() { return "name"; }
            public int getCount() { return 1001; }
            public void refresh() { refreshed.add("refresh"); }
            public IBinder asBinder() { return this; }
        };
        // The stub's own binder carries the local interface, so asInterface hands back the same
        // object and nothing is marshalled.
        assertSame(launcher, DataController.Stub.asInterface(launcher));
        DataController proxy = DataController.Stub.asInterface(remote(launcher));
        assertFalse(proxy instanceof DataController.Stub);
        assertArrayEquals(new byte[]{1, 2}, proxy.getData());
        assertEquals("label", proxy.getLabel());
        assertEquals("name", proxy.getName());
        assertEquals(1001, proxy.getCount());
        proxy.refresh();
        assertEquals(1, refreshed.size());

        // A second interface of the same simple name in another package; this stub makes getCount
        // throw so the exception path through remote() is covered.
        com.evletix.watch.DataController.Stub watch = new com.evletix.watch.DataController.Stub() {
            public int getCount() { throw new IllegalStateException("no user"); }
            public IBinder asBinder() { return this; }
        };
        try {
            com.evletix.watch.DataController.Stub.asInterface(remote(watch)).getCount();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no user", e.getMessage());
        }
        assertEquals(1004, com.evletix.watch.DataController.Stub.asInterface(remote(new com.evletix.watch.DataController.Stub() {
            public int getCount() { return 1004; }
            public IBinder asBinder() { return this; }
        })).getCount());
    }

    @Test
    public void glideTranscodersAndRegistry() {
        BitmapPoolAdapter pool = new BitmapPoolAdapter();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Resource<Bitmap> bitmapResource = new BitmapResource(bitmap, pool);
        // UnitTranscoder returns the very resource it was given, which assertSame proves.
        ResourceTranscoder<Bitmap, Bitmap> unit = com.bumptech.glide.load.resource.c.UnitTranscoder.get();
        assertSame(bitmapResource, unit.transcode(bitmapResource));

        com.bumptech.glide.load.resource.c.GlideBitmapDrawableTranscoder toDrawable =
                new com.bumptech.glide.load.resource.c.GlideBitmapDrawableTranscoder(RuntimeEnvironment.getApplication().getResources(), pool);
        assertSame(bitmap, toDrawable.transcode(bitmapResource).get().getBitmap());

        com.bumptech.glide.load.resource.c.GifBitmapWrapperDrawableTranscoder wrapper = new com.bumptech.glide.load.resource.c.GifBitmapWrapperDrawableTranscoder(toDrawable);
        // A wrapper holding only a bitmap resource goes through toDrawable and keeps the original
        // Bitmap; one holding only a gif resource, as below, comes back as that same resource.
        GlideDrawable drawable = wrapper.transcode(new SimpleResource<>(new GifBitmapWrapper(bitmapResource, null))).get();
        assertSame(bitmap, ((GlideBitmapDrawable) drawable).getBitmap());
        Resource<GifDrawable> gif = new SimpleResource<>(null);
        assertSame(gif, (Object) wrapper.transcode(new SimpleResource<>(new GifBitmapWrapper(null, gif))));

        // register keys a transcoder by an exact from/to pair; a pair with equal classes such as
        // Drawable to Drawable yields the unit transcoder unregistered, and any other unknown pair
        // throws IllegalArgumentException.
        com.bumptech.glide.load.resource.c.TranscoderRegistry registry = new com.bumptech.glide.load.resource.c.TranscoderRegistry();
        registry.register(Bitmap.class, GlideBitmapDrawable.class, toDrawable);
        assertSame(toDrawable, registry.get(Bitmap.class, GlideBitmapDrawable.class));
        assertSame(unit, registry.get(Drawable.class, Drawable.class));
        try {
            registry.get(GifDrawable.class, GlideBitmapDrawable.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void crossFadeFromPreviousDrawableOrHandsOver() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        DrawableImageViewTarget target = new DrawableImageViewTarget(view);
        final List<Drawable> handedOver = new ArrayList<>();
        // The wrapped animation records what it is handed and returns false, so the test can see
        // when the cross-fade falls back to it; 300 is the fade duration.
        com.bumptech.glide.request.a.DrawableCrossFadeViewAnimation<Drawable> fade = new com.bumptech.glide.request.a.DrawableCrossFadeViewAnimation<>(new GlideAnimation<Drawable>() {
            public boolean animate(Drawable current, ViewAdapter adapter) {
                handedOver.add(current);
                return false;
            }
        }, 300);
        Drawable red = new ColorDrawable(Color.RED), blue = new ColorDrawable(Color.BLUE);

        // With no drawable in the view there is nothing to fade from, so the call goes to the
        // wrapped animation and returns false.
        assertFalse(fade.animate(red, target));
        assertEquals(1, handedOver.size());
        assertSame(red, handedOver.get(0));

        // Once red is showing, animating to blue installs a TransitionDrawable with the old
        // drawable as layer 0 and the new one as layer 1, returns true and leaves the wrapped
        // animation uncalled.
        view.setImageDrawable(red);
        assertTrue(fade.animate(blue, target));
        TransitionDrawable transition = (TransitionDrawable) view.getDrawable();
        assertSame(red, transition.getDrawable(0));
        assertSame(blue, transition.getDrawable(1));
        assertEquals(1, handedOver.size());
    }

    @Test
    public void filterTextWatcherKeepsWhatItsModeAllows() {
        String input = "a1 b!\u4e2d#";
        int[] modes = {FilterTextWatcher.DIGIT, FilterTextWatcher.LETTER, FilterTextWatcher.SYMBOL, FilterTextWatcher.HANZI,
                FilterTextWatcher.DIGIT | FilterTextWatcher.LETTER, FilterTextWatcher.PASSWORD, FilterTextWatcher.ALL};
        String[] kept = {"1", "ab", "!#", "\u4e2d", "a1b", "a1b!#", "a1b!\u4e2d#"};
        for (int i = 0; i < modes.length; i++) {
            EditText editText = new EditText(RuntimeEnvironment.getApplication());
            editText.addTextChangedListener(new FilterTextWatcher(editText, null, modes[i]));
            editText.setText(input);
            assertEquals(kept[i], editText.getText().toString());
            assertEquals(kept[i].length(), editText.getSelectionStart());
        }
    }

    @Test
    public void inputScreenCutsInsertionAtByteBudget() {
        InputActivity activity = Robolectric.buildActivity(InputActivity.class).setup().get();
        EditText editText = activity.findViewById(R.id.et_input);
        // The 400 inserted characters are cut to 297 while the existing "a" and "b" stay, giving
        // 299 characters, and the cursor lands right after the kept run at 1 + 297 = 298.
        editText.setText("ab");
        editText.getText().insert(1, new String(new char[400]).replace('\0', 'x'));
        assertEquals("a" + new String(new char[297]).replace('\0', 'x') + "b", editText.getText().toString());
        assertEquals(298, editText.getSelectionStart());
    }

    @Test
    public void exceptionInterceptorTurnsFailuresIntoIOException() {
        final RuntimeException failure = new IllegalStateException("chain failed");
        final IOException ioFailure = new IOException("refused");
        // One pass per failure type: a RuntimeException from later in the chain must surface as an
        // IOException whose cause is it, and an IOException must pass through as the same object.
        for (final Exception thrown : new Exception[]{failure, ioFailure}) {
            // ExceptionInterceptor goes first so it wraps the throwing interceptor, which never
            // calls proceed, so no connection to the address is made.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ExceptionInterceptor())
                    .addInterceptor(chain -> {
                        if (thrown instanceof IOException) throw (IOException) thrown;
                        throw (RuntimeException) thrown;
                    }).build();
            try {
                client.newCall(new Request.Builder().url("http://127.0.0.1:9/").build()).execute();
                fail();
            } catch (IOException e) {
                assertSame(thrown, thrown == ioFailure ? e : e.getCause());
            }
        }
    }

    /**
     * Minimal Resource that returns the value it holds, which may be null as in the gif case; its
     * size is fixed at 1 and recycle does nothing.
     */
    private static final class SimpleResource<T> implements Resource<T> {
        private final T value;

        SimpleResource(T value) {
            this.value = value;
        }

        public T get() { return value; }
        public int getSize() { return 1; }
        public void recycle() { }
    }
}
