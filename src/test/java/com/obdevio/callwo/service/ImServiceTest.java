/*
 * Tests RongIMService and MyService against the server and the IM client. The cases cover
 * connecting with a fetched token, reconnecting, naming users, restarting each other when killed,
 * stopping on logout and bounding connect retries. The services are driven through Robolectric
 * controllers. They are observed through MessageStore.currentUserId, the application's broadcast
 * and started-service records, the EventBus and ShadowLog. started drains the started-service
 * queue, so each call sees only services asked for since the previous one.
 */
package com.obdevio.callwo.service;

import android.app.Application;
import android.content.Intent;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.OtherUser;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.MessageStore;
import io.rong.imlib.model.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImServiceTest extends AppTestCase {

    /**
     * The Robolectric application, used for tokens, SPUtils and the broadcast and service checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A stale IM token is refused, a fresh one is fetched [rongyun_token] and kept; a dropped connection is made
     * again; users the device does not know are asked for [friend_info].
     */
    @Test
    public void connectsWithFetchedTokenReconnectsAndNamesUsers() {
        long n = System.nanoTime();
        User bob = (User) Harness.signUp("bob" + n, "secret1", true).getSerializableExtra("user");
        User amy = (User) Harness.signUp("amy" + n, "secret1", false).getSerializableExtra("user");
        final String id = amy.getUserId() + "";
        // Saving "stale" as amy's IM token makes the first connect be refused, so the service must
        // fetch a new token. The token it keeps begins with "im".
        Util.saveTokens(app, id, Util.getUserToken(app), "stale");
        RongIMService im = Robolectric.buildService(RongIMService.class).create().get();
        assertTrue(Harness.waitFor(() -> id.equals(MessageStore.currentUserId())));
        assertTrue(Util.getRongyunToken(app, id).startsWith("im"));

        // disconnect clears the current user at once, and the wait shows that the service connects
        // again on its own.
        RongIM.getInstance().disconnect();
        assertNull(MessageStore.currentUserId());
        assertTrue(Harness.waitFor(() -> id.equals(MessageStore.currentUserId())));

        assertEquals("amy" + n, im.findUserById(id).getName());
        // Blanking bob's stored info makes him unknown on this device. findUserById then returns
        // null and asks the server, whose answer comes back as an OtherUser event with code 1
        // naming bob.
        SPUtils.put2(app, bob.getUserId() + "", "info", "");
        Profiles profiles = new Profiles();
        EventBus.getDefault().register(profiles);
        UserInfo unknown = im.findUserById(bob.getUserId() + "");
        assertNull(unknown);
        assertTrue(Harness.waitFor(() -> !profiles.list.isEmpty()));
        assertEquals(1, profiles.list.get(0).getCode());
        assertTrue(profiles.list.get(0).getValue().contains("bob" + n));
    }

    /**
     * Killed, a service asks for a restart ("rongyunservice") and the other one's receiver starts it again; on
     * logout ("stoprongyunservice") both stop themselves, ask for nothing, and the IM is left.
     */
    @Test
    public void restartsWhenKilledAndStopsOnLogout() {
        final String id = ((User) Harness.signUp("amy" + System.nanoTime(), "secret1", false)
                .getSerializableExtra("user")).getUserId() + "";
        // create alone starts the IM connection; the controller is kept so that the service can be
        // destroyed later.
        ServiceController<RongIMService> im = Robolectric.buildService(RongIMService.class).create();
        assertTrue(Harness.waitFor(() -> id.equals(MessageStore.currentUserId())));
        // Destroying a MyService right after creating it acts as the kill; the restart request it
        // sends must lead to MyService being started again.
        Robolectric.buildService(MyService.class).create().destroy();
        assertTrue(Harness.waitFor(() -> started().contains(MyService.class.getName())));

        ServiceController<MyService> keeper = Robolectric.buildService(MyService.class).create();
        // Clearing recorded broadcasts first means the loop below sees only those sent after the
        // logout broadcast.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("stoprongyunservice"));
        assertTrue(Harness.waitFor(() -> shadowOf(im.get()).isStoppedBySelf() && shadowOf(keeper.get()).isStoppedBySelf()));
        im.destroy();
        keeper.destroy();
        // The 1.5 second wait gives any late restart request or reconnect time to appear before
        // the checks.
        long settled = System.currentTimeMillis() + 1500;
        Harness.waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(MessageStore.currentUserId());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("rongyunservice".equals(sent.getAction()));
        }
    }

    /** With the IM server out of reach a failed connect is tried again five times, not without end. */
    @Test
    public void failedConnectIsTriedAgainOnlyAFewTimes() throws Exception {
        final String id = ((User) Harness.signUp("amy" + System.nanoTime(), "secret1", false)
                .getSerializableExtra("user")).getUserId() + "";
        Util.saveTokens(app, id, Util.getUserToken(app), "im-token");
        String server = System.getProperty("callwo.server");
        // Binding port 0 and closing the socket leaves a local port with nothing listening, so
        // every connect to the server fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // callwo.server points at the closed port only inside try; the previous value is put back
        // in finally.
        System.setProperty("callwo.server", "http://127.0.0.1:" + closed.getLocalPort());
        try {
            Robolectric.buildService(RongIMService.class).create();
            long settled = System.currentTimeMillis() + 2000;
            Harness.waitFor(() -> System.currentTimeMillis() > settled);
        } finally {
            System.setProperty("callwo.server", server);
        }
        int tries = 0;
        // Each "rongyun connect!!!" entry under the tag "sad" counts as one attempt: the first try
        // plus five retries makes six.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sad")) {
            tries += "rongyun connect!!!".equals(item.msg) ? 1 : 0;
        }
        assertEquals(6, tries);
    }

    /** The services the app asked to start since the last call. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Collects every OtherUser event in arrival order once it is registered on the default
     * EventBus.
     */
    public static class Profiles {
        final List<OtherUser> list = new ArrayList<>();

        public void onEvent(OtherUser user) {
            list.add(user);
        }
    }
}
