/*
 * Drives the app's two reply paths against the server that Harness reaches, and checks what each
 * reply code leads to. ApiAjaxCallback replies are recorded as strings in Calls: api() starts a
 * real request and waits for "final", while envelope() feeds a hand-built reply straight into
 * callback(). VolleyHelper replies arrive as events on the default EventBus, which Events gathers
 * by type. Each test needs a signed-up user first. Each test ends by blanking the "currentUser"
 * preference, so its last request is expected to take the sign-in branch.
 */
package com.obdevio.callwo.common;

import android.content.Intent;

import com.androidquery.callback.AjaxStatus;
import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.AcceptCallRes;
import com.obdevio.callwo.EventBusModel.BaseObj;
import com.obdevio.callwo.EventBusModel.BuyMessageRes;
import com.obdevio.callwo.EventBusModel.GiftResponse;
import com.obdevio.callwo.EventBusModel.MessageResponse;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.user.SignActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProtocolTest extends AppTestCase {

    /**
     * Api.java's envelope (AES key YOUR_AES_KEY_16B, string codes) through ApiAjaxCallback: 200 hands the
     * decrypted value (or null) to onResult, 1003 goes to onFail, 400/1001/1002 and other codes are toasted, 401 is
     * toasted and opens sign-in, 1004 is silent; onFinal follows each reply.
     */
    @Test
    public void apiEnvelopeBranches() throws Exception {
        // Only amy's User from the sign-up result is used, as the profile to fetch; her main
        // screen is never opened.
        User amy = (User) Harness.signUp("amy" + System.nanoTime(), "secret1", false).getSerializableExtra("user");
        // Bob's main screen is the callback's host for every check below, and the latest toast is
        // read from it.
        BaseFragmentActivity main = (BaseFragmentActivity) Harness.open(Harness.signUp("bob" + System.nanoTime(), "secret1", true));

        // The first entry is "result:" followed by the reply's JSON, which the next lines strip
        // off and parse for user_id.
        List<String> reply = api(main, cb -> main.getApi().getUserInfo(amy.getUserId(), cb));
        assertEquals("final", reply.get(1));
        assertEquals(amy.getUserId(), new JSONObject(reply.get(0).substring("result:".length())).getInt("user_id"));
        // A reply with a null value reaches onResult as null, and string concatenation records it
        // as "result:null".
        assertEquals(Arrays.asList("result:null", "final"), api(main, cb -> main.getApi().feedback("好用", cb)));
        // A blank feedback produces neither onResult nor onFail, only onFinal and the toast
        // checked next.
        assertEquals(Arrays.asList("final"), api(main, cb -> main.getApi().feedback(" ", cb)));
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());

        // envelope() sets message to "m" plus the code, so code 1001 must toast exactly "m1001".
        // Here 500 stands for any code without its own branch.
        for (String code : new String[]{"1001", "1002", "500"}) {
            assertEquals(Arrays.asList("final"), envelope(main, code));
            assertEquals("m" + code, ShadowToast.getTextOfLatestToast());
        }
        // Clearing the toasts lets the null check after 1003 and 1004 show that neither code
        // toasted.
        ShadowToast.reset();
        assertEquals(Arrays.asList("fail:1003", "final"), envelope(main, "1003"));
        assertEquals(Arrays.asList("final"), envelope(main, "1004"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A null JSON with a NETWORK_ERROR status makes the transport failure toast its status
        // message, and only onFinal follows.
        Calls failed = new Calls(main);
        failed.callback("url", null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
        assertEquals(Arrays.asList("final"), failed.list);
        assertEquals("network error", ShadowToast.getTextOfLatestToast());

        // With the stored user blanked, the server is expected to answer 401. That gives a toast,
        // only "final", and a SignActivity start.
        SPUtils.put(main, "currentUser", "");
        assertEquals(Arrays.asList("final"), api(main, cb -> main.getApi().feedback("好用", cb)));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(SignActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
    }

    /**
     * VolleyHelper's envelope (AES key tata4k2jcsefa2bb, numeric codes) to the events the chat reads: 200 → 1,
     * 400 on send_message → 2 (buy), 1003 on message_auth/send_gift → 3 (recharge), 401 → sign-in and no event,
     * any other code → 0 with the server's message; the request's own values ride along.
     */
    @Test
    public void volleyCodes() {
        // Bob signs up first and amy second. Messages go to bob's id as text, and amy's id is used
        // for the rejected send.
        User bob = (User) Harness.signUp("bob" + System.nanoTime(), "secret1", true).getSerializableExtra("user");
        User amy = (User) Harness.signUp("amy" + System.nanoTime(), "secret1", false).getSerializableExtra("user");
        String to = bob.getUserId() + "";
        VolleyHelper volley = VolleyHelper.getHelper(RuntimeEnvironment.getApplication());
        Events events = new Events();
        // The subscriber must be registered before any request, because the bus delivers only to
        // subscribers registered when an event is posted.
        EventBus.getDefault().register(events);

        // Code 2 is the buy branch. The content and target id come back from the request itself,
        // not from the server.
        MessageResponse text = events.after(MessageResponse.class, () -> volley.sendMessage("你好", to));
        assertEquals(2, text.getCode());
        assertEquals("你好", text.getContent());
        assertEquals(to, text.getTargetId());
        // Sending to this id gets a code that no branch maps, so the event carries code 0 and the
        // server's message text.
        MessageResponse self = events.after(MessageResponse.class, () -> volley.sendMessage("你好", amy.getUserId() + ""));
        assertEquals(0, self.getCode());
        assertEquals("用户不存在", self.getMessage());
        // Buying with "9" and no diamonds given maps to 3, the recharge branch.
        assertEquals(3, events.after(BuyMessageRes.class, () -> volley.buyMessage("9", to)).getCode());
        GiftResponse gift = events.after(GiftResponse.class, () -> volley.sendGift(to, "1", "玫瑰", "icon", "2"));
        assertEquals(3, gift.getCode());
        assertEquals("玫瑰", gift.getName());
        assertEquals(to, gift.getTargetId());
        assertEquals(1, events.after(AcceptCallRes.class, () -> volley.acceptCall("1", to)).getCode());

        SPUtils.put(RuntimeEnvironment.getApplication(), "currentUser", "");
        // Clearing first means the null check below only sees events posted after the stored user
        // was blanked.
        events.list.clear();
        volley.sendMessage("你好", to);
        Intent signIn = Harness.nextStarted();
        assertEquals(SignActivity.class.getName(), signIn.getComponent().getClassName());
        assertNull(events.of(MessageResponse.class));
    }

    /** What an ApiAjaxCallback was told, in order. */
    static class Calls extends ApiAjaxCallback<Object> {
        /**
         * Every callback appends here in call order. Tests compare the whole list, so an extra or
         * missing call fails them.
         */
        final List<String> list = new ArrayList<>();

        /**
         * The screen is handed to ApiAjaxCallback, which shows the toasts and starts the sign-in
         * screen seen in the tests.
         */
        Calls(BaseFragmentActivity screen) {
            super(screen);
        }

        @Override
        public void onResult(String json) {
            list.add("result:" + json);
        }

        @Override
        public void onFail(String code) {
            list.add("fail:" + code);
        }

        @Override
        public void onFinal() {
            list.add("final");
        }
    }

    /**
     * Each call gets a fresh Calls, so replies never mix. The list may hold a result or fail entry
     * ahead of "final", and a waitFor timeout fails the assert.
     */
    private static List<String> api(BaseFragmentActivity screen, Consumer<Calls> call) {
        Calls calls = new Calls(screen);
        call.accept(calls);
        assertTrue(Harness.waitFor(() -> calls.list.contains("final")));
        return calls.list;
    }

    /** A reply the stand-in server has no case for, as the server would send it. */
    private static List<String> envelope(BaseFragmentActivity screen, String code) throws Exception {
        Calls calls = new Calls(screen);
        // The transport status is 200 OK, so the branch taken rests only on the JSON "code"
        // string. The list is returned at once, which expects callback() to call everything before
        // it returns.
        calls.callback("url", new JSONObject().put("code", code).put("value", JSONObject.NULL).put("message", "m" + code),
                new AjaxStatus(200, "OK"));
        return calls.list;
    }

    /**
     * onEvent takes BaseObj, so with the bus matching an event's superclasses this one method
     * receives every subtype the helper posts.
     */
    public static class Events {
        final List<BaseObj> list = new ArrayList<>();

        public void onEvent(BaseObj event) {
            list.add(event);
        }

        /** The event of that type the request posts. */
        <T extends BaseObj> T after(Class<T> type, Runnable request) {
            // The list is cleared first so that of() cannot return an event left over from an
            // earlier request.
            list.clear();
            request.run();
            assertTrue(Harness.waitFor(() -> of(type) != null));
            return of(type);
        }

        <T extends BaseObj> T of(Class<T> type) {
            // Returns the first event of the type in arrival order, or null when none has come
            // yet.
            for (BaseObj event : list) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return null;
        }
    }
}
