/*
 * Reaches a knob-encoder implementation kept in a dex file under /system/etc by loading it at
 * runtime and calling its static methods through reflection. Each public method builds a class
 * loader and, the first time it runs, resolves its matching static method on the loaded helper
 * class. It caches that Method in its own static field and then invokes it. A checked reflection
 * failure is printed and the method falls back: getEncoder to a do-nothing encoder,
 * isCanScrollView to false, getFirstScrollView to null.
 */
package com.jx.knobencoder.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.jx.knobencoder.KnobEventEncoder;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KnobEventEncoderHelper {
    private static final String TAG = "KnobEventEncoderHelper";
    private static Method getEncoderMethod;
    private static Method getFirstScrollViewMethod;
    private static Method isCanScrollViewMethod;

    // Fallback used when the system knob implementation is unavailable
    static class DummyKnobEncoder implements KnobEventEncoder {
        DummyKnobEncoder() {
        }

        @Override
        public KnobEventEncoder setMode(int i) {
            // Returns null instead of this encoder, so a caller chaining off setMode gets nothing
            // back.
            return null;
        }

        @Override
        public int getMode() {
            // The fallback reports -1 here and from getType, and 0.0 as scroll speed; its setters
            // and lifecycle calls do nothing.
            return -1;
        }

        @Override
        public void setScrollView(View view) {
        }

        @Override
        public View getScrollView() {
            return null;
        }

        @Override
        public void setScrollSpeed(double d) {
        }

        @Override
        public double getScrollSpeed() {
            return 0.0d;
        }

        @Override
        public void setEventListener(KnobEventListener knobEventListener) {
        }

        @Override
        public void dispatchKeyEvent(KeyEvent keyEvent) {
        }

        @Override
        public int getType() {
            return -1;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDestroy() {
        }
    }

    // Loads the knob helper implementation shipped with the system image
    private static DexClassLoader getDexClassLoader(Context context) {
        // The arguments are the dex path, the directory for optimized output, no native library
        // path, and the context's loader as parent. With parent-first delegation, types such as
        // KnobEventEncoder and Activity then come from the app, so the reflective signatures and
        // casts match.
        return new DexClassLoader("/system/etc/knob2.dex", "/data/local/tmp", null, context.getClassLoader());
    }

    public static KnobEventEncoder getEncoder(Activity activity) {
        DexClassLoader dexClassLoader = getDexClassLoader(activity);
        try {
            // Later calls share the cached Method; a loader is still built on each call but is
            // only used while this cache is empty.
            if (getEncoderMethod == null) {
                Class helperClass = dexClassLoader.loadClass("com.jx.knobencoder.KnobEventEncoderHelper");
                Log.d(TAG, "load helper class success!!!!!");
                getEncoderMethod = helperClass.getMethod("getEncoder", new Class[]{Activity.class});
            }
            // A null receiver works because the looked-up method is static; exceptions it throws
            // arrive wrapped in InvocationTargetException.
            Object result = getEncoderMethod.invoke(null, new Object[]{activity});
            if (result != null) {
                Log.d(TAG, "get knob encoder object=" + result.getClass().getName());
                return (KnobEventEncoder) result;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached after a caught reflection failure or a null result, so a normal return from
        // getEncoder is never null.
        return new DummyKnobEncoder();
    }

    public static boolean isCanScrollView(View view) {
        if (view == null) {
            return false;
        }
        DexClassLoader dexClassLoader = getDexClassLoader(view.getContext());
        try {
            // This method keeps its own cache, separate from the other two, so the helper class is
            // loaded once more for this lookup.
            if (isCanScrollViewMethod == null) {
                Class helperClass = dexClassLoader.loadClass("com.jx.knobencoder.KnobEventEncoderHelper");
                Log.d(TAG, "load helper class success!!!!!");
                isCanScrollViewMethod = helperClass.getMethod("isCanScrollView", new Class[]{View.class});
            }
            Object result = isCanScrollViewMethod.invoke(null, new Object[]{view});
            if (result != null) {
                Log.d(TAG, "this view scroll check=" + result);
                // The loaded method's result comes back boxed and is unboxed here; a null result
                // falls through to false.
                return ((Boolean) result).booleanValue();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static View getFirstScrollView(View view) {
        if (view == null) {
            return null;
        }
        DexClassLoader dexClassLoader = getDexClassLoader(view.getContext());
        try {
            // Same lazy lookup and caching as in getEncoder, here for getFirstScrollView with a
            // View parameter.
            if (getFirstScrollViewMethod == null) {
                Class helperClass = dexClassLoader.loadClass("com.jx.knobencoder.KnobEventEncoderHelper");
                Log.d(TAG, "load helper class success!!!!!");
                getFirstScrollViewMethod = helperClass.getMethod("getFirstScrollView", new Class[]{View.class});
            }
            Object result = getFirstScrollViewMethod.invoke(null, new Object[]{view});
            if (result != null) {
                Log.d(TAG, "get first scroll view=" + result.getClass().getName());
                return (View) result;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Also returned when the loaded method itself yields null.
        return null;
    }
}
