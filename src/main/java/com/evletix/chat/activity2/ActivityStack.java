package com.evletix.chat.activity2;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities in start order; BaseActivity adds itself on create and removes itself on
 * destroy.
 */
public class ActivityStack {
    private static ActivityStack instance;
    public static List<Activity> activityStack = new ArrayList<Activity>();

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * The last one started, or null when none is alive.
     */
    public static Activity getTopActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.get(activityStack.size() - 1);
    }
}
