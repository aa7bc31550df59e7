package com.obdevio.callwo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.widget.Toast;

import com.obdevio.callwo.model.BasicInfo;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.user.SignActivity;

import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: toasts, the login screen, request fields (device id, time, MD5) and small
 * conversions.
 */
public class Utility {

    /**
     * Share texts cached by InviteActivity: content for boys, content2 for girls.
     */
    public static String content = "";
    public static String content2 = "";

    private static final Pattern CELL_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * success marks a confirmation; other messages (errors) stay a little longer.
     */
    public static void showToast(Context context, String message, boolean success) {
        Toast.makeText(context, message, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the sign-in screen in a fresh task, so back does not return to the screens before it.
     */
    public static void openLogin(Activity activity) {
        Intent intent = new Intent(activity, SignActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * The device's ANDROID_ID, or "" when it has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Unix time in seconds.
     */
    public static String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes the image file subsampled so that it is not much larger than width x height. Returns
     * null when the file cannot be decoded.
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sample = Math.min(options.outWidth / width, options.outHeight / height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample < 1 ? 1 : sample;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * The editable profile fields that update_profile takes.
     */
    public static JSONObject getUserJSON(User user) {
        BasicInfo info = user.getBasic_info();
        JSONObject jo = new JSONObject();
        try {
            jo.put("nickname", info.nickname);
            jo.put("birthday", info.birthday);
            jo.put("height", info.height);
            jo.put("weight", info.weight);
            jo.put("city", info.city);
            jo.put("signature", info.signature);
            jo.put("tag_renwu", new JSONArray(user.getTag_renwu()));
            jo.put("tag_xingqu", new JSONArray(user.getTag_xingqu()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /**
     * A mainland China mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isCellPhone(String number) {
        return number != null && CELL_PHONE.matcher(number).matches();
    }
}
