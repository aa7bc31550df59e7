package com.obdevio.callwo.chat;

import android.content.Intent;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.R;
import com.obdevio.callwo.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.Diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VoiceChatTest extends AppTestCase {

    /**
     * A call to a contact opens the call screen. With 1 diamond the first check (1003) offers recharge and the
     * server ends the call: the summary shows time and diamonds. With enough, the call runs (1004) until hung up.
     */
    @Test
    public void callEndsWithSummaryOrIsHungUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        long n = System.nanoTime();
        User bob = ChatTest.user(Harness.signUp("bob" + n, "secret1", true));
        Intent amy = Harness.signUp("amy" + n, "secret1", false);
        ChatTest.enter(amy);
        ChatActivity chat = ChatTest.openChat(bob);
        ChatTest.bindFromCallDialog(chat);
        // 10 diamonds paid for: a day of messaging (9 of them) and a text make them contacts
        Diamonds.give(ChatTest.user(amy).getUserId(), 10);
        ChatTest.buyDay(chat, "你好");
        ChatTest.send(chat, "你好");
        assertTrue(Harness.waitFor(() -> ChatTest.rows(chat).endsWith("你好")));

        VoiceChatActivity call = call(chat, bob).get();
        // the connected sound plays once the screen has opened
        assertTrue(Harness.waitFor(() -> call.mediaPlayer != null && call.mediaPlayer.isPlaying()));
        assertEquals("bob" + n, text(call, R.id.user_nickname));
        ChatTest.shown(call, "yue2");
        assertTrue(Harness.waitFor(() -> call.findViewById(R.id.result).isShown()));
        assertTrue(text(call, R.id.length).matches("00:0\\d"));
        assertEquals("-1", text(call, R.id.diamond));
        assertEquals("+1", text(call, R.id.charm));
        assertEquals("通话结束，点击返回", text(call, R.id.cancel));
        call.findViewById(R.id.cancel).performClick();
        assertTrue(call.isFinishing());

        // 10 more paid for: the call runs until hung up
        Diamonds.give(ChatTest.user(amy).getUserId(), 10);
        ActivityController<VoiceChatActivity> calls = call(chat, bob);
        VoiceChatActivity running = calls.get();
        long checked = System.currentTimeMillis() + 2500;
        Harness.waitFor(() -> System.currentTimeMillis() > checked);
        assertFalse(running.findViewById(R.id.result).isShown());
        assertEquals("挂断", text(running, R.id.cancel));
        running.findViewById(R.id.cancel).performClick();
        assertTrue(Harness.waitFor(() -> "通话结束，点击返回".equals(text(running, R.id.cancel))));
        assertFalse(running.isFinishing());
        running.findViewById(R.id.cancel).performClick();
        assertTrue(running.isFinishing());
        // once the screen is gone its call-length tick stops too
        calls.pause().stop().destroy();
        assertFalse(running.handler.hasMessages(0));
    }

    /** The chat's call button; a contact's call opens VoiceChatActivity with the call's ids. */
    private static ActivityController<VoiceChatActivity> call(ChatActivity chat, User target) {
        if (!chat.findViewById(R.id.call_ll).isShown()) {
            chat.findViewById(android.R.id.icon2).performClick();
        }
        chat.findViewById(R.id.call_ll).performClick();
        Intent next = Harness.nextStarted();
        assertEquals(VoiceChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(target.getUserId() + "", next.getStringExtra("targetId"));
        return Robolectric.buildActivity(VoiceChatActivity.class, next).setup();
    }

    private static String text(VoiceChatActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }
}
