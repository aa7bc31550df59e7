package com.obdevio.callwo.common;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide record of the activities that were created. Entries are weak, so destroyed activities
 * are not kept alive.
 */
public class AppManager {

    private static AppManager instance;
    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }
}
