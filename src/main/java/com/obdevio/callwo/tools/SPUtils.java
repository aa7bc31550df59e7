/*
 * Stores and reads single preference values: put and get use the app-wide "share_data" file, put2
 * and get2 a file named "share_data_" plus the user id (id 42 gives "share_data_42"), and all four
 * hand off to save and read, which pick the typed accessor.
 */
package com.obdevio.callwo.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed preference access. get/put use one app-wide file; get2/put2 keep one file per user id.
 * The type is taken from the value (put) or the default (get): String or Long.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object) {
        save(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE), key, object);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return read(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE), key, defaultObject);
    }

    public static void put2(Context context, String userId, String key, Object object) {
        save(context.getSharedPreferences(FILE_NAME + "_" + userId, Context.MODE_PRIVATE), key, object);
    }

    public static Object get2(Context context, String userId, String key, Object defaultObject) {
        return read(context.getSharedPreferences(FILE_NAME + "_" + userId, Context.MODE_PRIVATE), key, defaultObject);
    }

    /**
     * Callers must pass a Long, a String or null; any other type fails the String cast.
     */
    private static void save(SharedPreferences sp, String key, Object object) {
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, (String) object);
        }
        // commit writes synchronously before returning, so a get right after a put sees the value.
        editor.commit();
    }

    /**
     * A Long default reads with getLong; any other default, null included, reads as a String.
     */
    private static Object read(SharedPreferences sp, String key, Object defaultObject) {
        if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }
}
