package com.obdevio.callwo;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher (LoadingActivity) in Robolectric, its host here, with the
 * manifest's MainApplication and the server stand-in, and prints each activity it opens with its visible text.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Harness.startServer();
        Activity activity = Robolectric.setupActivity(LoadingActivity.class);
        while (activity != null) {
            System.out.println("== " + activity.getClass().getName() + "\n" + Harness.visibleText(activity));
            Intent next = Harness.nextStarted();
            activity = next == null ? null : Harness.open(next);
        }
    }
}
