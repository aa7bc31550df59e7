/*
 * Opens MainActivity for a freshly signed-up user and checks its tab switching, the help page
 * behind its Me tab, the IM service it starts, and how it reacts to the "Message" and "ExitMain"
 * broadcasts. Contact lists sent over EventBus are collected by ContactReplies. Harness.waitFor
 * polls until asynchronous replies arrive, and the main looper is idled by hand after clicks and
 * broadcasts whose effects are posted to it.
 */
package com.obdevio.callwo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdevio.callwo.EventBusModel.Contact;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.MyService;
import com.obdevio.callwo.service.RongIMService;
import com.obdevio.callwo.tools.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import io.rong.imlib.MessageStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its broadcasts, the IM service it starts, and the help page its Me tab opens. */
public class MainActivityTest extends AppTestCase {

    /** Counts the contact lists the app is sent (EventBus needs a public class). */
    public static class ContactReplies {
        /**
         * Each Contact event adds one entry, so tests poll the size to count how many contact
         * lists have arrived.
         */
        public final List<Contact> replies = new ArrayList<Contact>();

        /**
         * EventBus finds this handler by its method name and its Contact parameter type, so
         * renaming either one stops delivery.
         */
        public void onEventMainThread(Contact contact) {
            replies.add(contact);
        }
    }

    /**
     * Finds a tab's fragment by the tag MainActivity added it under. If that tag was never added,
     * the lookup returns null and the test fails with a NullPointerException rather than returning
     * false.
     */
    private static boolean shown(FragmentActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void tabsSwitchAndMeTabOpensHelp() {
        String nickname = "main" + System.nanoTime();
        FragmentActivity main = (FragmentActivity) Harness.open(Harness.signUp(nickname, "secret1", true));
        // All three tab fragments exist from the start, and only contact is visible.
        assertTrue(shown(main, "contact"));
        assertFalse(shown(main, "discover"));
        assertFalse(shown(main, "me"));

        main.findViewById(R.id.tab_discover).performClick();
        // Lets the work the click posted to the main looper, such as a fragment transaction, run
        // before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, "discover"));
        assertFalse(shown(main, "contact"));

        main.findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, "me"));
        assertFalse(shown(main, "discover"));
        // The Me tab shows the signed-up nickname; the nanoTime suffix ties this text to this
        // test's user.
        assertTrue(Harness.visibleText(main).contains(nickname));

        main.findViewById(R.id.me_help).performClick();
        Activity web = Harness.open(Harness.nextStarted());
        assertTrue(web instanceof WebViewActivity);
        assertEquals("帮助", ((TextView) web.findViewById(R.id.header_text)).getText().toString());
        // Robolectric's WebView shadow records the last requested URL without fetching it, so the
        // URL can be compared directly.
        assertEquals("http://m.helpdesk.example/App/help",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void startsTheImServiceWhichConnectsWithTheTokenFromTheServer() {
        Intent intent = Harness.signUp("main" + System.nanoTime(), "secret1", false);
        final String id = ((User) intent.getSerializableExtra("user")).getUserId() + "";
        Harness.open(intent);
        // Robolectric only records started services, in order: the IM service first, then
        // MyService. The IM service is therefore built by hand below.
        Intent im = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RongIMService.class.getName(), im.getComponent().getClassName());
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // sign-up leaves the IM token empty: the service asks for it (rongyun_token) and connects
        Robolectric.buildService(RongIMService.class, im).create();
        // Connecting is asynchronous. MessageStore.currentUserId becomes this user's id once
        // connected, and by then the fetched IM token has been saved under that id.
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return id.equals(MessageStore.currentUserId());
            }
        }));
        assertFalse(Util.getRongyunToken(RuntimeEnvironment.getApplication(), id).isEmpty());
    }

    @Test
    public void messageBroadcastReloadsContactsAndExitMainCloses() {
        Intent intent = Harness.signUp("main" + System.nanoTime(), "secret1", true);
        final ContactReplies contacts = new ContactReplies();
        // Registered before MainActivity opens, so the contact list sent as it starts is counted
        // as the first reply.
        EventBus.getDefault().register(contacts);
        Activity main = Harness.open(intent);
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.replies.size() == 1;
            }
        }));

        // A "Message" broadcast makes the screen request its contacts again, which produces a
        // second reply. The code check below applies to that reloaded list.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("Message"));
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.replies.size() == 2;
            }
        }));
        assertEquals(1, contacts.replies.get(1).getCode());

        // The screen is alive before "ExitMain", so finishing afterwards can only come from its
        // receiver once the idled looper has delivered the broadcast.
        assertFalse(main.isFinishing());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ExitMain"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
