/*
 * Drives the invite screen under Robolectric: a new user opens the Me tab and taps the invite
 * entry, and the intent that starts is opened as an InviteActivity. The test then switches the
 * selected share service and taps the two invite buttons. After each tap it checks the toast, the
 * progress bar or the action sheet that the share leaves behind. The helper find searches one
 * level of a view group for an action-sheet entry by its label.
 */
package com.obdevio.callwo.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends AppTestCase {

    /** QQ (not installed) tells the user; WeChat goes through its friend/moments sheet; Weibo sends quietly. */
    @Test
    public void inviteSharesThroughEachService() {
        Activity main = Harness.open(Harness.signUp("iv" + System.nanoTime(), "secret1", false));
        main.findViewById(R.id.tab_me).performClick();
        // Idling the main looper lets the work posted by the tab switch run before the Me page's
        // entries are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.me_invite).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(InviteActivity.class.getName(), intent.getComponent().getClassName());
        final FragmentActivity invite = (FragmentActivity) Harness.open(intent);
        assertTrue(Harness.visibleText(invite).contains("邀请好友"));
        // WeChat starts out selected, and the QQ tap below must move the selection, so the service
        // views behave as a single choice.
        assertTrue(invite.findViewById(R.id.share_weixin).isSelected());

        invite.findViewById(R.id.share_qq).performClick();
        assertTrue(invite.findViewById(R.id.share_qq).isSelected());
        assertFalse(invite.findViewById(R.id.share_weixin).isSelected());
        // Resetting before the tap means the wait below can only see a toast raised by this share.
        ShadowToast.reset();
        invite.findViewById(R.id.invite_boy).performClick();
        assertTrue(Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("分享失败未安装QQ", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // After the failed QQ share the progress bar is hidden again, so the screen is ready for
        // another try.
        assertEquals(View.INVISIBLE, invite.findViewById(R.id.invite_pb).getVisibility());

        invite.findViewById(R.id.share_weixin).performClick();
        invite.findViewById(R.id.invite_girl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the sheet be added; it is found by its "actionSheet" tag.
        DialogFragment sheet = (DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("actionSheet");
        assertNotNull(sheet);
        // The sheet's entries sit in the first child of the dialog's content frame. find only
        // searches that one level, so a deeper entry would come back null and the click would
        // throw.
        ViewGroup panel = (ViewGroup) sheet.getDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        find((ViewGroup) panel.getChildAt(0), "好友").performClick();
        // the girls' text is fetched (and kept) before it goes to WeChat, which takes it silently
        assertTrue(Harness.waitFor(() -> !Utility.content2.isEmpty()));
        // Choosing an entry must also remove the sheet from the fragment manager.
        assertNull(invite.getSupportFragmentManager().findFragmentByTag("actionSheet"));
        assertEquals(View.INVISIBLE, invite.findViewById(R.id.invite_pb).getVisibility());

        invite.findViewById(R.id.share_weibo).performClick();
        assertTrue(invite.findViewById(R.id.share_weibo).isSelected());
        invite.findViewById(R.id.invite_boy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Toasts were last reset after the QQ step, so null here means neither the WeChat nor the
        // Weibo share showed one.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first direct child that is a TextView whose text equals the label exactly, or
     * null when none matches; nested views are not searched.
     */
    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        return null;
    }
}
