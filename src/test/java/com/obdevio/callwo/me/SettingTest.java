/*
 * Exercises the settings screens of a freshly signed-up user against the server: no-disturb times,
 * cache and logout, password change, blacklist, phone binding, feedback and about. signUpAndOpen
 * stores the new main activity in the field main, which openFromMain, api and the later steps all
 * act on. openFromMain walks from the Me tab to settings and then to an optional entry. api and
 * toast block through Harness.waitFor, so server replies and posted toasts are checked in order.
 * Calls catches the reply to a call placed through VolleyHelper.
 */
package com.obdevio.callwo.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.CallResponse;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.RongIMService;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.SignActivity;
import com.obdevio.callwo.widget.switchbutton.SwitchButton;
import com.obdevio.callwo.widget.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.util.Timer;

import de.greenrobot.event.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestCase {

    /** Collects the reply to a call request. */
    public static class Calls {
        /**
         * Set by the event handler and read by the polling wait, so it is volatile.
         */
        public volatile CallResponse res;

        public void onEventMainThread(CallResponse r) {
            res = r;
        }
    }

    /**
     * Must be set before openFromMain or api run. noDisturbTimesAreSentAndKept reassigns it to
     * switch between two users.
     */
    private BaseFragmentActivity main;

    /**
     * An entry of 0 stops at the settings screen. Any other value is a view id on settings: it is
     * clicked, and the activity it starts is opened and returned.
     */
    private Activity openFromMain(int entry) {
        main.findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.me_setting).performClick();
        Activity settings = Harness.open(Harness.nextStarted());
        if (entry == 0) {
            return settings;
        }
        settings.findViewById(entry).performClick();
        return Harness.open(Harness.nextStarted());
    }

    private Activity signUpAndOpen(String prefix, int entry) {
        main = (BaseFragmentActivity) Harness.open(Harness.signUp(prefix + System.nanoTime(), "secret1", true));
        return openFromMain(entry);
    }

    /**
     * Returns the latest toast and resets it, so the next call sees only a newer one. If no toast
     * comes, the wait's result is ignored and null is returned.
     */
    private static String toast() {
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /**
     * Lets each api call pass its request as a lambda that takes the callback.
     */
    private interface ApiCall {
        void send(ApiAjaxCallback callback);
    }

    /** Sends a request through the app's Api and waits for its success. */
    private void api(ApiCall call) {
        // done is set only on success; a failure leaves it false, so the assertion fails once the
        // wait gives up.
        final boolean[] done = new boolean[1];
        call.send(new ApiAjaxCallback(main) {
            @Override
            public void onResult(String obj) {
                done[0] = true;
            }

            @Override
            public void onFail(String obj) {
            }
        });
        assertTrue(Harness.waitFor(() -> done[0]));
    }

    private static boolean imConnected() {
        RongIMClient client = RongIM.getInstance().getRongIMClient();
        return client != null && client.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    private static String newPhone() {
        // Prefixes "13" to nine zero-padded digits of the nano clock: a nanoTime of 12345678901234
        // gives 678901234 and "13678901234", and a remainder of 42 gives "13000000042".
        return "13" + String.format("%09d", Math.abs(System.nanoTime()) % 1000000000L);
    }

    @Test
    public void noDisturbTimesAreSentAndKept() throws Exception {
        // begin is the hour before now and end two hours after, wrapping at midnight. At hour 0,
        // begin is "23" and end "02", so the test's moment lies between begin:30 and end:00.
        int hour = LocalTime.now().getHour();
        String begin = String.format("%02d", (hour + 23) % 24), end = String.format("%02d", (hour + 2) % 24);
        Activity settings = signUpAndOpen("nd", 0);
        User quiet = (User) settings.getIntent().getSerializableExtra("user");
        SwitchButton sw = (SwitchButton) settings.findViewById(R.id.switch_disturb);
        assertFalse(sw.isChecked());
        // Turning the switch on brings up the time picker, so the looper is idled before its
        // wheels are looked up from the decor view.
        sw.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = settings.getWindow().getDecorView();
        ((WheelView) decor.findViewById(R.id.hourPicker1)).setCurrentItem(Integer.parseInt(begin));
        ((WheelView) decor.findViewById(R.id.minutePicker1)).setCurrentItem(30);
        ((WheelView) decor.findViewById(R.id.hourPicker2)).setCurrentItem(Integer.parseInt(end));
        // The second minute wheel is never set; the last check reads its value back as "00".
        decor.findViewById(R.id.footer_confirm_button).performClick();
        assertEquals("修改成功", toast());
        settings.finish();
        // Keeps the first user's main activity, because main is about to become the caller's.
        BaseFragmentActivity quietMain = main;

        // sent: another user (phone bound, as calls need) is refused in the window
        main = (BaseFragmentActivity) Harness.open(Harness.signUp("nc" + System.nanoTime(), "secret1", false));
        final String phone = newPhone();
        // smsCode runs the request and returns the code it produced; binding that code gives the
        // caller the bound phone that calls need.
        String code = Harness.smsCode(() -> api(cb -> main.getApi().getSmsCode(phone, "mobile", cb)), phone, "mobile");
        api(cb -> main.getApi().bindMobilePhone(phone, code, cb));
        final Calls calls = new Calls();
        // Registered before callPhone, so the CallResponse cannot arrive unseen.
        EventBus.getDefault().register(calls);
        VolleyHelper.getHelper(main).callPhone("" + quiet.user_id);
        assertTrue(Harness.waitFor(() -> calls.res != null));
        assertEquals("对方处于免打扰时段", calls.res.getMessage());

        // kept: back as the first user, settings show the switch on, and the picker starts at the chosen times
        main = quietMain;
        // Writing the first user's id back as currentUser makes the app act as that user again
        // without signing in.
        SPUtils.put(main, "currentUser", "" + quiet.user_id);
        settings = openFromMain(0);
        sw = (SwitchButton) settings.findViewById(R.id.switch_disturb);
        assertTrue(sw.isChecked());
        // Two clicks turn the switch off and on again, which brings the picker back so the saved
        // times can be read.
        sw.performClick();
        sw.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        decor = settings.getWindow().getDecorView();
        assertEquals(begin, ((WheelView) decor.findViewById(R.id.hourPicker1)).getCurrentItemValue());
        assertEquals("30", ((WheelView) decor.findViewById(R.id.minutePicker1)).getCurrentItemValue());
        assertEquals(end, ((WheelView) decor.findViewById(R.id.hourPicker2)).getCurrentItemValue());
        assertEquals("00", ((WheelView) decor.findViewById(R.id.minutePicker2)).getCurrentItemValue());
    }

    @Test
    public void clearCacheAndLogout() {
        Activity settings = signUpAndOpen("lo", 0);
        // Sign-up queued the IM service. Building it from that intent connects, and the wait
        // confirms the connection so that the logout can be seen to drop it.
        Intent im = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        RongIMService service = Robolectric.buildService(RongIMService.class, im).create().get();
        assertTrue(Harness.waitFor(SettingTest::imConnected));

        settings.findViewById(R.id.button_clear_cache).performClick();
        // Clearing the cache starts no activity and leaves the screen open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.button_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming logout must open SignActivity, finish both settings and main, make the IM
        // service stop itself, drop the IM connection and blank currentUser.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Harness.nextStarted();
        assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(imConnected());
        assertEquals("", SPUtils.get(settings, "currentUser", "x"));
    }

    @Test
    public void modifyPasswordChecks() {
        Activity modify = signUpAndOpen("mp", R.id.button_modify);
        ShadowToast.reset();
        // The refusals come in this order: mismatched new passwords, then an empty old password,
        // then a wrong old one. Each is reported by a toast.
        modify(modify, "secret1", "secret2", "secret3");
        assertEquals("两次输入密码不一致", toast());
        modify(modify, "", "secret2", "secret2");
        assertEquals("新密码/旧密码不能为空", toast());
        modify(modify, "wrong11", "secret2", "secret2");
        assertEquals("原密码错误", toast());
        assertFalse(modify.isFinishing()); // refused: the screen stays for another try

        // A fresh screen makes the real change, which finishes it on success.
        modify = openFromMain(R.id.button_modify);
        modify(modify, "secret1", "secret2", "secret2");
        assertTrue(Harness.waitFor(modify::isFinishing));
        // the old password no longer counts
        modify = openFromMain(R.id.button_modify);
        modify(modify, "secret1", "secret3", "secret3");
        assertEquals("原密码错误", toast());
    }

    /**
     * Fills the three fields and taps the header's right button, which submits them.
     */
    private static void modify(Activity modify, String old, String new1, String new2) {
        ((EditText) modify.findViewById(R.id.old_password)).setText(old);
        ((EditText) modify.findViewById(R.id.new_password)).setText(new1);
        ((EditText) modify.findViewById(R.id.new_password2)).setText(new2);
        modify.findViewById(R.id.header_button_right).performClick();
    }

    @Test
    public void blacklistListsAndRemoves() {
        String b = "bb" + System.nanoTime(), c = "bc" + System.nanoTime();
        final User ub = (User) Harness.signUp(b, "secret1", false).getSerializableExtra("user");
        final User uc = (User) Harness.signUp(c, "secret1", true).getSerializableExtra("user");
        main = (BaseFragmentActivity) Harness.open(Harness.signUp("ba" + System.nanoTime(), "secret1", true));
        // Both users are blacklisted through the Api before the list opens, so its first load must
        // show two rows.
        api(cb -> main.getApi().setBlackList(ub.user_id, cb));
        api(cb -> main.getApi().setBlackList(uc.user_id, cb));
        Activity list = openFromMain(R.id.button_blacklist);
        final ListView view = (ListView) list.findViewById(R.id.black_list);
        assertTrue(Harness.waitFor(() -> view.getChildCount() == 2));
        String shown = Harness.visibleText(list);
        assertTrue(shown, shown.contains(b) && shown.contains(c));
        // Removing the first row leaves one. Reopening the list shows the removal reached the
        // server, and that row 0 was b.
        view.getChildAt(0).findViewById(R.id.remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getAdapter().getCount());
        list.finish();

        list = openFromMain(R.id.button_blacklist);
        final ListView again = (ListView) list.findViewById(R.id.black_list);
        assertTrue(Harness.waitFor(() -> again.getChildCount() == 1));
        shown = Harness.visibleText(list);
        assertTrue(shown, !shown.contains(b) && shown.contains(c));
    }

    @Test
    public void bindPhoneWithCode() throws Exception {
        Activity bind = signUpAndOpen("bp", R.id.button_bind);
        ShadowToast.reset();
        bind.findViewById(R.id.bind_send_verify).performClick();
        assertEquals("手机号码不能为空", toast());
        String phone = newPhone();
        ((EditText) bind.findViewById(R.id.user_phone)).setText(phone);
        String code = Harness.smsCode(() -> bind.findViewById(R.id.bind_send_verify).performClick(), phone, "mobile");
        ((EditText) bind.findViewById(R.id.bind_verify)).setText((code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        // The code entered above differs only in its first digit, which becomes "1" if it was "0"
        // and "0" otherwise. For example, "123456" becomes "023456", so it is always wrong.
        bind.findViewById(R.id.header_button_right).performClick();
        assertEquals("验证码错误", toast());
        // After a wrong code the phone field stays visible; after the right one it is gone and the
        // hint shows the bound number.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.user_phone).getVisibility());

        ((EditText) bind.findViewById(R.id.bind_verify)).setText(code);
        bind.findViewById(R.id.header_button_right).performClick();
        assertEquals("绑定成功", toast());
        assertEquals(View.GONE, bind.findViewById(R.id.user_phone).getVisibility());
        assertEquals("已绑定手机号:" + phone, ((TextView) bind.findViewById(R.id.bind_hint_tel)).getText().toString());
        // The screen's private countdown timer is cancelled through reflection, so it does not
        // keep running past the test.
        Field timer = BindActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        ((Timer) timer.get(bind)).cancel();
        // the refreshed profile is stored as the app reads it at its next start
        final String id = (String) SPUtils.get(bind, "currentUser", "");
        // The wait ends once the profile stored for the current user id carries the new phone.
        assertTrue(Harness.waitFor(() -> phone.equals(Util.getUserInfo(bind, id).bind_mobilephone)));
    }

    @Test
    public void feedbackAndAbout() {
        Activity feedback = signUpAndOpen("fb", R.id.button_feedback);
        ShadowToast.reset();
        ((EditText) feedback.findViewById(R.id.feedback)).setText("很好用");
        feedback.findViewById(R.id.header_button_right).performClick();
        // Sending feedback toasts and finishes the screen.
        assertEquals("反馈成功", toast());
        assertTrue(feedback.isFinishing());

        Activity about = openFromMain(R.id.button_about);
        // The about screen's visible text must hold the title, the app name and the version in
        // this order.
        assertTrue(Harness.visibleText(about), Harness.visibleText(about).contains("关于 | Callwo | 版本 1.0"));
    }
}
