/*
 * Drives LoadingActivity in Robolectric and checks where it sends the user: the welcome screen on
 * a first start, sign-in when no usable session is stored, and MainActivity for a signed-in user.
 * Each test first sets the stored state through SPUtils, Util and Harness.signUp, then calls
 * launch() to read the screen the loading activity hands over to. The last test also waits for an
 * asynchronous profile refresh to reach local storage.
 */
package com.obdevio.callwo;

import android.app.Activity;
import android.content.Intent;

import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.SignActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LoadingActivity's three routes and the welcome screen. */
public class LaunchTest extends AppTestCase {

    /**
     * Runs the loading screen up to resumed and returns the next intent it started. The finishing
     * assertion runs on every route, so each test also proves that LoadingActivity closed itself.
     */
    private static Intent launch() {
        Activity loading = Robolectric.setupActivity(LoadingActivity.class);
        Intent next = Harness.nextStarted();
        assertTrue(loading.isFinishing());
        return next;
    }

    @Test
    public void firstStartShowsWelcomeOnceWhichLeadsToSignIn() {
        Intent welcome = launch();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Activity activity = Harness.open(welcome);
        // The start button has to do two things: start SignActivity and finish the welcome screen.
        activity.findViewById(R.id.welcome_start).performClick();
        assertEquals(SignActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // the second start skips the welcome; nobody is signed in
        assertEquals(SignActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void savedUserWithoutTokenGoesToSignIn() {
        Intent main = Harness.signUp("launch" + System.nanoTime(), "secret1", true);
        User user = (User) main.getSerializableExtra("user");
        // Marks the welcome as already seen, so launch() goes past WelcomeActivity to the session
        // check.
        SPUtils.put(RuntimeEnvironment.getApplication(), "NeedWelcome", "not need");
        // Stores the user id with empty token values; the expected route shows that an id alone
        // does not count as signed in.
        Util.saveTokens(RuntimeEnvironment.getApplication(), user.getUserId() + "", "", "");

        assertEquals(SignActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInUserOpensMainWithStoredUserWhoseProfileIsRefreshed() {
        final String nickname = "launch" + System.nanoTime();
        User signedUp = (User) Harness.signUp(nickname, "secret1", false).getSerializableExtra("user");
        final String id = signedUp.getUserId() + "";
        SPUtils.put(RuntimeEnvironment.getApplication(), "NeedWelcome", "not need");
        // a stale local copy: the server's profile replaces it
        signedUp.basic_info.nickname = "stale";
        Util.saveUserInfo(RuntimeEnvironment.getApplication(), signedUp);

        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        User passed = (User) main.getSerializableExtra("user");
        assertEquals(signedUp.getUserId(), passed.getUserId());
        // The intent carries the local copy as it stood at launch, so its nickname is still stale
        // here.
        assertEquals("stale", passed.getBasic_info().getNickname());
        // The server's profile only reaches storage after MainActivity has been started, so this
        // check polls until the stored nickname becomes the signed-up one.
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                User stored = Util.getUserInfo(RuntimeEnvironment.getApplication(), id);
                return nickname.equals(stored.getBasic_info().getNickname());
            }
        }));
    }
}
