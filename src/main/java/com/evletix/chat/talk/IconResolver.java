/*
 * Looks up a mipmap resource named iconBaseName plus "_p" in the app package, but only when
 * iconMode is 0 and iconSet is set. Otherwise, or when no such resource exists, the result is 0.
 */
package com.evletix.chat.talk;

import android.content.Context;

import com.evletix.chat.MyApplication;

public final class IconResolver {
    public Context context = null;
    public String iconSet = null;
    public String iconBaseName = null;
    public int iconMode = 0;

    public IconResolver() {
        context = MyApplication.appContext;
    }

    public final int resolveIconId() {
        if (iconMode != 0) {
            return 0;
        }
        if (iconSet != null) {
            return context.getResources().getIdentifier(iconBaseName + "_p", "mipmap", context.getPackageName());
        }
        return 0;
    }
}
