package com.obdevio.callwo;

import android.os.AsyncTask;

import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.common.AppManager;
import com.obdevio.callwo.tools.DbHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's tests: the server stand-in runs, and the app's singletons start afresh for each test as
 * they would in a new process (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProcess() throws Exception {
        Harness.startServer();
        clear(EventBus.class, "defaultInstance");
        clear(VolleyHelper.class, "instance");
        clear(AppManager.class, "instance");
        clear(DbHelper.class, "helper");
        // AsyncTask's executor is static: a task an earlier test left running must not hold up this test's tasks.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
