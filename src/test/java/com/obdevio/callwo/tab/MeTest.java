package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class MeTest extends AppTestCase {

    @Test
    public void walk() {
        Intent main = Harness.signUp("me" + System.nanoTime(), "secret1", false);
        Activity m = Harness.open(main);
        m.findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ME: " + Harness.visibleText(m));
        int[] ids = {R.id.user_header, R.id.me_account, R.id.me_recharge, R.id.me_album, R.id.me_setting, R.id.me_help, R.id.me_invite, R.id.header_button_left, R.id.header_button_right};
        for (int id : ids) {
            android.view.View v = null;
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) m).getSupportFragmentManager().getFragments()) {
                if (f instanceof MeFragment) v = f.getView().findViewById(id);
            }
            v.performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("CLICK " + m.getResources().getResourceEntryName(id) + " -> " + (next == null ? null : next.getComponent() + " " + next.getExtras()));
            if (next != null && next.getComponent() != null) {
                try { Activity a = Harness.open(next); Harness.waitFor(() -> false == true); System.out.println("   " + Harness.visibleText(a)); } catch (Throwable t) { t.printStackTrace(System.out); }
            }
        }
    }
}
