// Stand-in for the maker's app update service (not served by any registry): finds no update.
package com.evletix.zmappupdate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UpdateManager {

    private static UpdateManager instance;

    public Context context;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /** Checks for a newer version of the app called name; there is none. */
    public void start(Activity activity, String name) {
        Log.i("UpdateManager", "no update found for " + name);
    }
}
