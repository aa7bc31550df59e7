package com.obdevio.callwo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdevio.callwo.user.SignActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app's looper while the server stand-in answers, and follows the activities it starts. */
public class Harness {

    /** Starts the server stand-in once a JVM and points the app at it (Configuration reads the property). */
    public static void startServer() {
        if (System.getProperty("callwo.server") == null) {
            System.setProperty("callwo.server", StubServer.start(0));
        }
    }

    /** Lets the main looper and the network threads run until the condition holds (10 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** The next activity the app started (within 10 s), or null. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Runs what asks the server stand-in for an SMS code, and returns the code it prints (there is no SMS). */
    public static String smsCode(Runnable send, String phone, String type) {
        final Pattern line = Pattern.compile("SMS code for " + phone + " \\(" + type + "\\): (\\d+)");
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            send.run();
            if (!waitFor(() -> line.matcher(printed.toString()).find())) {
                throw new AssertionError("no SMS code for " + phone);
            }
        } finally {
            System.setOut(out);
        }
        Matcher code = line.matcher(printed.toString());
        code.find();
        return code.group(1);
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The device's media store: any picked image (a content://media Uri) reads back as the file at path, and a
     * camera's file:// output is scanned as itself.
     */
    public static void mediaStore(final String path) {
        android.content.ContentProvider media = new android.content.ContentProvider() {
            public boolean onCreate() { return true; }
            public android.database.Cursor query(android.net.Uri uri, String[] columns, String s, String[] a, String o) {
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = columns[i].equals("_data") ? path : columns[i].equals("_id") ? (Object) 1 : null;
                }
                cursor.addRow(row);
                return cursor;
            }
            public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
                android.os.Bundle out = new android.os.Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
                return out;
            }
            public String getType(android.net.Uri uri) { return null; }
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
            public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
            public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "media";
        media.attachInfo(RuntimeEnvironment.getApplication(), info);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", media);
    }

    /**
     * Signs a new user up through SignActivity's sign-up form, as a person would, and returns the intent of the
     * MainActivity it opens (extra "user"); the token and current user are stored as the app stores them.
     */
    public static Intent signUp(String nickname, String password, boolean male) {
        org.robolectric.android.controller.ActivityController<SignActivity> controller =
                Robolectric.buildActivity(SignActivity.class).setup();
        Activity sign = controller.get();
        sign.findViewById(R.id.header_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) sign.findViewById(R.id.sign_signup_username)).setText(nickname);
        ((EditText) sign.findViewById(R.id.sign_signup_password)).setText(password);
        ((RadioButton) sign.findViewById(male ? R.id.sign_signup_gender_male : R.id.sign_signup_gender_female)).setChecked(true);
        sign.findViewById(R.id.sign_button_signup).performClick();
        Intent main = nextStarted();
        // a finished screen still hears EventBus until destroyed: it would answer the next sign-up too
        controller.pause().stop().destroy();
        return main;
    }

    /** The text of every shown TextView (buttons and fields included), in layout order. */
    public static String visibleText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
