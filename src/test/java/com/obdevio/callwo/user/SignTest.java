/*
 * Robolectric tests drive SignActivity through sign-up, sign-in, forgotten password and the
 * agreement link by typing into fields, clicking views and idling the main looper, then check
 * toasts, started intents and stored preferences. The helpers are combined in that order: type
 * fills a field, click runs the click and any work it posts, and assertToast polls until the
 * expected reply toast appears. Each test builds its nickname from System.nanoTime, so accounts
 * left by earlier tests or runs don't collide.
 */
package com.obdevio.callwo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.MainActivity;
import com.obdevio.callwo.R;
import com.obdevio.callwo.WebViewActivity;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up and its checks, sign-in, forgotten password, the agreement page. */
public class SignTest extends AppTestCase {

    /**
     * Sets the text directly, with no focus or key events; only the field's content matters,
     * because the activity reads it when the button is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs every message already posted to the main looper; without this, dialogs, toasts or
        // intents that the click handler posts would not be visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with this text (replies come back from the server stand-in). */
    private static void assertToast(final String text) {
        // Harness.waitFor returns false if the toast never matches, and the message names the
        // expected text.
        assertTrue("toast " + text, Harness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // Clearing the latest toast means a later assertToast for the same text must see a new
        // toast rather than this one.
        ShadowToast.reset();
    }

    /**
     * The sign screen opens on its sign-in form; the header's right button switches it to sign-up,
     * and the header text confirms the switch.
     */
    private static Activity signUpForm() {
        Activity sign = Robolectric.setupActivity(SignActivity.class);
        click(sign, R.id.header_button_right);
        assertEquals("注册", ((TextView) sign.findViewById(R.id.header_text)).getText().toString());
        return sign;
    }

    @Test
    public void signUpChecksItsFieldsThenSignsInAndOpensMain() {
        String nickname = "signup" + System.nanoTime();
        Activity sign = signUpForm();
        type(sign, R.id.sign_signup_password, "secret1");
        // Password but no username: refused as incomplete.
        click(sign, R.id.sign_button_signup);
        assertToast("请输入完整注册信息");
        type(sign, R.id.sign_signup_username, nickname);
        // Five characters is refused as too short and thirteen as too long.
        type(sign, R.id.sign_signup_password, "12345");
        click(sign, R.id.sign_button_signup);
        assertToast("密码不能少于6位");
        type(sign, R.id.sign_signup_password, "1234567890123");
        click(sign, R.id.sign_button_signup);
        assertToast("密码不能大于12位");

        // Twelve characters is accepted, so with 5 and 13 refused these probe both edges of the
        // length rule.
        type(sign, R.id.sign_signup_password, "123456789012");
        click(sign, R.id.sign_signup_gender_female);
        click(sign, R.id.sign_button_signup);
        Intent main = Harness.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Finishing means back from main does not return to the form.
        assertTrue(sign.isFinishing());
        User user = (User) main.getSerializableExtra("user");
        assertEquals(nickname, user.getBasic_info().getNickname());
        assertEquals("女", user.getBasic_info().gender);
        // stored as LoadingActivity and the other screens read them
        assertEquals(user.getUserId() + "", SPUtils.get(RuntimeEnvironment.getApplication(), "currentUser", ""));
        assertFalse(Util.getUserToken(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals(nickname, Util.getUserInfo(RuntimeEnvironment.getApplication(), user.getUserId() + "").getBasic_info().getNickname());

        // the server's refusal is told and the form stays
        Activity again = signUpForm();
        type(again, R.id.sign_signup_username, nickname);
        type(again, R.id.sign_signup_password, "secret1");
        click(again, R.id.sign_button_signup);
        assertToast("该昵称已被注册");
        assertFalse(again.isFinishing());
    }

    @Test
    public void signInTellsEmptyFieldsAndWrongPasswordThenOpensMain() {
        String nickname = "signin" + System.nanoTime();
        int id = ((User) Harness.signUp(nickname, "secret1", true).getSerializableExtra("user")).getUserId();
        // Clearing currentUser means the sign-in below must set it again for the final check to
        // mean anything.
        SPUtils.put(RuntimeEnvironment.getApplication(), "currentUser", "");

        Activity sign = Robolectric.setupActivity(SignActivity.class);
        // Both fields are empty here.
        click(sign, R.id.sign_button_signin);
        assertToast("用户名/密码不能为空");
        type(sign, R.id.sign_signin_username, nickname);
        type(sign, R.id.sign_signin_password, "secret2");
        click(sign, R.id.sign_button_signin);
        assertToast("用户名或密码错误");
        assertFalse(sign.isFinishing());

        type(sign, R.id.sign_signin_password, "secret1");
        click(sign, R.id.sign_button_signin);
        Intent main = Harness.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(id, ((User) main.getSerializableExtra("user")).getUserId());
        assertEquals(id + "", SPUtils.get(RuntimeEnvironment.getApplication(), "currentUser", ""));
    }

    @Test
    public void forgotPasswordSetsANewOneToSignInWith() {
        String nickname = "forgot" + System.nanoTime();
        // "139" plus the last eight digits of nanoTime, zero-padded: 1234567 gives "13901234567",
        // always eleven digits.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        Intent mainIntent = Harness.signUp(nickname, "secret1", true);
        // a bound phone number is needed: bound through the app's BindActivity
        Intent bindIntent = new Intent(RuntimeEnvironment.getApplication(), BindActivity.class);
        bindIntent.putExtra("user", mainIntent.getSerializableExtra("user"));
        Activity bind = Robolectric.buildActivity(BindActivity.class, bindIntent).setup().get();
        type(bind, R.id.user_phone, phone);
        // The verification code is taken from Harness.smsCode for this phone once the send-code
        // click has run.
        type(bind, R.id.bind_verify, Harness.smsCode(() -> click(bind, R.id.bind_send_verify), phone, "mobile"));
        click(bind, R.id.header_button_right);
        assertToast("绑定成功");

        Activity sign = Robolectric.setupActivity(SignActivity.class);
        click(sign, R.id.sign_button_forgot);
        Activity forgot = Harness.open(Harness.nextStarted());
        assertTrue(forgot instanceof ForgotActivity);
        // Seven digits is refused before any request is sent.
        type(forgot, R.id.user_phone, "1390000");
        click(forgot, R.id.button_verify);
        assertToast("请输入正确的手机号");
        // a number no account has bound
        type(forgot, R.id.user_phone, "138" + phone.substring(3));
        click(forgot, R.id.button_verify);
        assertToast("该手机号未绑定账号");

        // a new code is asked for once the 30 s countdown has run out
        assertFalse(((TextView) forgot.findViewById(R.id.button_verify)).getText().toString().equals("验证码"));
        // Advances the looper clock so the countdown's delayed updates run and the button label
        // comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("验证码", ((TextView) forgot.findViewById(R.id.button_verify)).getText().toString());
        type(forgot, R.id.user_phone, phone);
        // The code is requested for the "password" purpose, not "mobile" as in binding.
        type(forgot, R.id.verify_code, Harness.smsCode(() -> click(forgot, R.id.button_verify), phone, "password"));
        type(forgot, R.id.new_password, "newpass1");
        click(forgot, R.id.header_button_right);
        assertToast("修改成功");
        assertTrue(forgot.isFinishing());

        sign = Robolectric.setupActivity(SignActivity.class);
        // The bound phone works as the sign-in name, together with the new password.
        type(sign, R.id.sign_signin_username, phone);
        type(sign, R.id.sign_signin_password, "newpass1");
        click(sign, R.id.sign_button_signin);
        assertEquals(MainActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
    }

    @Test
    public void agreementFromSignUpOpensItsWebPage() {
        Activity sign = signUpForm();
        click(sign, R.id.agreement);
        // The intent that the agreement click started is launched, so its page can be inspected.
        Activity web = Harness.open(Harness.nextStarted());
        assertTrue(web instanceof WebViewActivity);
        assertEquals("协议和政策", ((TextView) web.findViewById(R.id.header_text)).getText().toString());
        // The WebView shadow reports the last URL the page was told to load.
        assertEquals("http://m.site.example/docs/Privacy.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
