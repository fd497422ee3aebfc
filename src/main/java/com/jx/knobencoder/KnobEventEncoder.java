package com.jx.knobencoder;

import android.view.KeyEvent;
import android.view.View;

/**
 * The app's copy of the system knob encoder type. The system's dex is loaded with the app's class
 * loader as parent, so its encoder is cast to this interface.
 */
public interface KnobEventEncoder {
    /**
     * Receives the knob's events; the app registers none.
     */
    interface KnobEventListener {
    }

    KnobEventEncoder setMode(int mode);

    int getMode();

    void setScrollView(View view);

    View getScrollView();

    void setScrollSpeed(double speed);

    double getScrollSpeed();

    void setEventListener(KnobEventListener listener);

    void dispatchKeyEvent(KeyEvent keyEvent);

    int getType();

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();
}
