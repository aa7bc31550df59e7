package com.obdevio.callwo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.AcceptCallRes;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.R;
import com.obdevio.callwo.me.RechargeActivity;
import com.obdevio.callwo.me.SettingActivity;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.RongIMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;
import io.rong.imlib.MessageStore;
import stubs.server.Diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestCase {

    /**
     * Amy (no diamonds) asks Bob for a call, writes and sends a gift, meeting each paid check on the way; after her
     * logout Bob signs in, his IM gets all three and his chat shows them with the call's answer buttons.
     */
    @Test
    public void textGiftAndCallRequestReachTheOtherUser() throws Exception {
        long n = System.nanoTime();
        User bob = user(Harness.signUp("bob" + n, "secret1", true));
        Intent mainAmy = Harness.signUp("amy" + n, "secret1", false);
        ServiceController<RongIMService> im = enter(mainAmy);
        ChatActivity chat = openChat(bob);
        assertEquals("bob" + n, ((TextView) chat.findViewById(R.id.header_text)).getText().toString());
        assertEquals("资料", ((TextView) chat.findViewById(R.id.header_button_right)).getText().toString());
        assertTrue(chat.findViewById(R.id.main_linear).isShown());

        // no bound phone: told, and the dialog leads to binding; then the request goes as a message
        bindFromCallDialog(chat);
        chat.findViewById(R.id.call_ll).performClick();
        assertTrue(Harness.waitFor(() -> rows(chat).contains("我想和你打电话，可以吗？")));

        // no messaging bought (400): the buy dialog; with no diamonds (1003) the recharge prompt
        send(chat, "你好");
        shown(chat, "yue").getDialog().findViewById(R.id.yue_1).performClick();
        shown(chat, "yue2").getDialog().findViewById(R.id.yue_3).performClick();

        // 10 diamonds paid for: a day costs 9, then the text goes
        Diamonds.give(user(mainAmy).getUserId(), 10);
        buyDay(chat, "你好");
        send(chat, "你好");
        assertTrue(Harness.waitFor(() -> rows(chat).contains("你好")));

        // 1 diamond left, a rose costs 2 (1003): the recharge prompt; once paid for, it goes
        chat.findViewById(android.R.id.icon1).performClick();
        GridView gifts = (GridView) ((ViewGroup) chat.findViewById(R.id.rc_flow)).getChildAt(0);
        gifts.performItemClick(null, 0, 0);
        chat.findViewById(R.id.send_gift).performClick();
        shown(chat, "yue2").getDialog().findViewById(R.id.yue_1).performClick();
        assertEquals(RechargeActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        Diamonds.give(user(mainAmy).getUserId(), 10);
        chat.findViewById(R.id.send_gift).performClick();
        assertTrue(Harness.waitFor(() -> chat.getSupportFragmentManager().findFragmentByTag("gift") != null));
        assertTrue(Harness.waitFor(() -> rows(chat).contains("玫瑰 | 魅力值 +2")));
        // the gift panel opened anew has nothing chosen: send asks for a gift rather than sending the rose again
        chat.findViewById(android.R.id.icon).performClick();
        chat.findViewById(android.R.id.icon1).performClick();
        chat.findViewById(R.id.send_gift).performClick();
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());

        // Bob, after Amy's logout: his IM's listeners hear each message once he connects
        Intent mainBob = switchUser(im, mainAmy, "bob" + n);
        int before = messageBroadcasts();
        enter(mainBob);
        // three arrivals, each told by the receive listener and the unread listener (+1 from the service's start)
        assertTrue(Harness.waitFor(() -> messageBroadcasts() == before + 7));
        ChatActivity bobChat = openChat(user(mainAmy));
        String rows = rows(bobChat);
        assertTrue(rows, rows.contains("我想和你打电话，可以吗？ | 接听 | 拒绝") && rows.contains("你好")
                && rows.contains("玫瑰 | 魅力值 +2"));
        // his answer goes to the server through the chat screen
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        row(bobChat, 0).findViewById(R.id.call_accept).performClick();
        assertTrue(Harness.waitFor(() -> answers.res != null));
        assertEquals(1, answers.res.getCode());
    }

    /** Customer service is written to through the IM alone; emoji go into the text, which is kept as a draft. */
    @Test
    public void customerServiceEmojiAndDraft() {
        long n = System.nanoTime();
        User bob = user(Harness.signUp("bob" + n, "secret1", true));
        enter(Harness.signUp("amy" + n, "secret1", false));

        ChatActivity kefu = open(Uri.parse("rong://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/conversation/customer_service?targetId=KEFU1437800126253&title=x")).get();
        assertEquals("返回 | 客服 | 切换", Harness.visibleText(kefu));
        kefu.findViewById(android.R.id.icon1).performClick();
        assertNull(kefu.findViewById(R.id.send_gift));
        ((EditText) kefu.findViewById(android.R.id.edit)).setText("在吗");
        kefu.findViewById(android.R.id.button1).performClick();
        assertTrue(Harness.waitFor(() -> rows(kefu).endsWith("在吗")));

        ActivityController<ChatActivity> first = open(chatUri(bob));
        ChatActivity chat = first.get();
        chat.findViewById(android.R.id.icon).performClick();
        GridView emoji = (GridView) ((ViewGroup) chat.findViewById(R.id.rc_flow)).getChildAt(0);
        emoji.performItemClick(emoji.getAdapter().getView(0, null, emoji), 0, 0);
        emoji.performItemClick(emoji.getAdapter().getView(1, null, emoji), 1, 1);
        emoji.performItemClick(emoji.getAdapter().getView(20, null, emoji), 20, 20);
        EditText edit = (EditText) chat.findViewById(android.R.id.edit);
        assertEquals("\uD83D\uDE04", edit.getText().toString());
        assertTrue(chat.findViewById(android.R.id.button1).isShown());
        edit.append("草稿");
        first.pause().stop().destroy();

        ChatActivity again = open(chatUri(bob)).get();
        EditText kept = (EditText) again.findViewById(android.R.id.edit);
        assertTrue(Harness.waitFor(() -> kept.getText().toString().equals("\uD83D\uDE04草稿")));
        assertTrue(kept.isShown());
        assertFalse(again.findViewById(R.id.call_ll).isShown());
    }

    public static class Answers {
        AcceptCallRes res;

        public void onEvent(AcceptCallRes res) {
            this.res = res;
        }
    }

    // ---- the app's own steps, shared with VoiceChatTest

    static User user(Intent main) {
        return (User) main.getSerializableExtra("user");
    }

    /** Opens MainActivity and the IM service it starts; returns once that user's IM is connected. */
    static ServiceController<RongIMService> enter(Intent main) {
        Harness.open(main);
        ServiceController<RongIMService> im = started(null);
        assertNotNull(im);
        final String id = user(main).getUserId() + "";
        assertTrue(Harness.waitFor(() -> id.equals(MessageStore.currentUserId())));
        return im;
    }

    /**
     * Passes the app's startService calls for the IM service on as the system does: the first creates it, the
     * others reach the running one.
     */
    static ServiceController<RongIMService> started(ServiceController<RongIMService> im) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RongIMService.class.getName())) {
                im = im == null ? Robolectric.buildService(RongIMService.class, intent).create() : im;
                im.startCommand(0, 1);
            }
        }
        return im;
    }

    /** The chat as UserInfoActivity opens it: a rong:// VIEW intent that the manifest gives to ChatActivity. */
    static Uri chatUri(User target) {
        return Uri.parse("rong://" + RuntimeEnvironment.getApplication().getPackageName()).buildUpon()
                .appendPath("conversation").appendPath("private")
                .appendQueryParameter("targetId", target.getUserId() + "")
                .appendQueryParameter("title", target.basic_info.nickname).build();
    }

    static ActivityController<ChatActivity> open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(ChatActivity.class.getName(), info.name);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    static ChatActivity openChat(User target) {
        return open(chatUri(target)).get();
    }

    /** Text mode, the text typed, send. */
    static void send(ChatActivity chat, String text) {
        if (!chat.findViewById(android.R.id.edit).isShown()) {
            chat.findViewById(android.R.id.icon2).performClick();
        }
        ((EditText) chat.findViewById(android.R.id.edit)).setText(text);
        chat.findViewById(android.R.id.button1).performClick();
    }

    /** A text without messaging bought offers to buy it; a day's worth (9 diamonds) is confirmed. */
    static void buyDay(ChatActivity chat, String text) {
        send(chat, text);
        shown(chat, "yue").getDialog().findViewById(R.id.yue_1).performClick();
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("购买成功，现在可以发消息了")));
    }

    /** Waits for the dialog fragment of that tag to show. */
    static DialogFragment shown(FragmentActivity screen, String tag) {
        AtomicReference<DialogFragment> dialog = new AtomicReference<>();
        assertTrue(tag, Harness.waitFor(() -> {
            dialog.set((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag));
            return dialog.get() != null && dialog.get().getDialog() != null && dialog.get().getDialog().isShowing();
        }));
        return dialog.get();
    }

    /** The texts of each conversation row as the chat's list builds them, oldest first. */
    static String rows(ChatActivity chat) {
        ListView list = listOf(chat);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(i == 0 ? "" : " || ").append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    static View row(ChatActivity chat, int position) {
        ListView list = listOf(chat);
        return list.getAdapter().getView(position, null, list);
    }

    private static ListView listOf(ChatActivity chat) {
        return (ListView) ((ViewGroup) chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView()).getChildAt(0);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                String t = child.getVisibility() == View.VISIBLE ? texts(child) : "";
                out.append(out.length() == 0 || t.isEmpty() ? "" : " | ").append(t);
            }
        }
        return out.toString();
    }

    /** A call without a bound phone is refused; the dialog's 绑定 opens BindActivity, which binds one by SMS. */
    static void bindFromCallDialog(ChatActivity chat) {
        chat.findViewById(R.id.call_ll).performClick();
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("绑定手机号后才能拨打电话", ((TextView) refused.findViewById(R.id.update_text)).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Harness.nextStarted();
        assertEquals(BindActivity.class.getName(), next.getComponent().getClassName());
        Activity bind = Harness.open(next);
        String phone = "13" + String.format("%09d", Math.abs(System.nanoTime()) % 1000000000L);
        ((EditText) bind.findViewById(R.id.user_phone)).setText(phone);
        String code = Harness.smsCode(() -> bind.findViewById(R.id.bind_send_verify).performClick(), phone, "mobile");
        ((EditText) bind.findViewById(R.id.bind_verify)).setText(code);
        bind.findViewById(R.id.header_button_right).performClick();
        assertTrue(Harness.waitFor(() -> Harness.visibleText(bind).contains("已绑定手机号:" + phone)));
        bind.finish();
    }

    /** Logout from the settings (the IM service stops itself and is destroyed), then sign-in as another user. */
    static Intent switchUser(ServiceController<RongIMService> im, Intent main, String nickname) {
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        settings.putExtra("user", user(main));
        Activity setting = Harness.open(settings);
        setting.findViewById(R.id.button_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity sign = Harness.open(Harness.nextStarted());
        assertTrue(shadowOf(started(im).get()).isStoppedBySelf());
        im.destroy();
        ((EditText) sign.findViewById(R.id.sign_signin_username)).setText(nickname);
        ((EditText) sign.findViewById(R.id.sign_signin_password)).setText("secret1");
        sign.findViewById(R.id.sign_button_signin).performClick();
        return Harness.nextStarted();
    }

    static int messageBroadcasts() {
        int count = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("Message".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
