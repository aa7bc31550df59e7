// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit;

import android.util.Log;

public class RLog {
    public static void w(Object obj, String method, String msg) {
        Log.w(obj == null ? "RLog" : obj.getClass().getSimpleName(), method + ": " + msg);
    }
}
