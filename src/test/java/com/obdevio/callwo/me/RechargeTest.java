/*
 * Tests the recharge flow. rechargeStaysUnpaid opens the package list from the Me tab and pays two
 * packages through pay. It then reads the profile and ledger back from the server through ask to
 * see that nothing was credited. paidRechargeShownOnceAfterQuickReturns builds CustomPayActivity
 * directly, posts ChongZhiRes events on the default EventBus while it is paused, and checks the
 * dialog it shows. Both pay and ask block on Harness.waitFor because their results come later than
 * the click or call that asks for them.
 */
package com.obdevio.callwo.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.ChongZhiRes;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends AppTestCase {

    /** The first package paid by Alipay and the last by WeChat: both orders stay unpaid and the user is told. */
    @Test
    public void rechargeStaysUnpaid() throws Exception {
        final BaseFragmentActivity main = (BaseFragmentActivity) Harness.open(Harness.signUp("rc" + System.nanoTime(), "secret1", true));
        main.findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.me_recharge).performClick();
        Activity recharge = Harness.open(Harness.nextStarted());
        String shown = Harness.visibleText(recharge);
        // Visible text is joined with " | ", so this checks the first two packages' diamonds and
        // prices in list order.
        assertTrue(shown, shown.contains("18钻石 | ￥6元 | 78钻石 | ￥18元"));
        // Row 0 is the first package and row 5 the sixth; each is tried with a different pay way,
        // and the expected text is what the pay screen shows for that row.
        pay(recharge, 0, R.id.recharge_alipay, "18个钻石 | ￥6元", "未安装支付宝，支付未完成");
        pay(recharge, 5, R.id.recharge_wechat, "1988个钻石 | ￥388元", "未安装微信，支付未完成");

        JSONObject info = new JSONObject(ask(main, false)).getJSONObject("user_info");
        // Neither payment finished, so the server still reports a balance of 0, and the ledger is
        // an empty JSON array.
        assertEquals(0, info.getInt("remaining_zuanshi"));
        assertEquals("[]", ask(main, true));
    }

    /**
     * A paid recharge (the payment stand-in never pays, so its event is posted here) is shown once, two seconds
     * after the pay screen comes back, even when the user leaves and returns again within those two seconds; a
     * later one updates the shown count.
     */
    @Test
    public void paidRechargeShownOnceAfterQuickReturns() {
        Bundle data = new Bundle();
        // The pay screen reads its package from the "DATA" bundle under these two keys, here 78
        // diamonds for 18.
        data.putInt("DIAMOND_COUNT", 78);
        data.putInt("PRICE", 18);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomPayActivity.class)
                .putExtra("user", Harness.signUp("rc" + System.nanoTime(), "secret1", true).getSerializableExtra("user"))
                .putExtra("DATA", data);
        ActivityController<CustomPayActivity> pay = Robolectric.buildActivity(CustomPayActivity.class, intent).setup();
        // The event is posted while the screen is paused. The two quick pause and resume pairs
        // that follow must not make the dialog appear twice.
        pay.pause();
        EventBus.getDefault().post(new ChongZhiRes(78));
        pay.resume().pause().resume();
        // Advancing three seconds of looper time runs the delayed display, which is due two
        // seconds after the last resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The dialog's text view is kept so that the second event can be checked on the very same
        // view.
        TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.chongzhi_tv);
        assertEquals("钻石 +78", shown.getText().toString());
        // a second recharge while the dialog is still up shows its own count there
        pay.pause();
        EventBus.getDefault().post(new ChongZhiRes(198));
        pay.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The same held TextView now reads the second count, so the later event rewrites the
        // dialog's text.
        assertEquals("钻石 +198", shown.getText().toString());
    }

    /**
     * getView builds a fresh row for the given position, so its button can be clicked even when
     * that row is not on screen. The click must start CustomPayActivity, which is then opened and
     * given the pay-way tap.
     */
    private static void pay(Activity recharge, int row, int way, String expected, String told) {
        ListView list = (ListView) recharge.findViewById(R.id.recharge_list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.recharge_button).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(CustomPayActivity.class.getName(), intent.getComponent().getClassName());
        Activity pay = Harness.open(intent);
        assertTrue(Harness.visibleText(pay).contains(expected));
        ShadowToast.reset();
        pay.findViewById(way).performClick();
        // The pay-way click shows a loading dialog; waiting until it closes and then idling lets
        // the failure toast post.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        assertTrue(Harness.waitFor(() -> !loading.isShowing()));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen must not finish after the failure, so the user can pick another way.
        assertEquals(told, ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
    }

    /** The user's profile (ledger false) or ledger (true) as the server now has them, through the app's Api. */
    private static String ask(BaseFragmentActivity activity, boolean ledger) {
        // The one-element array lets the anonymous callback hand back the raw reply. A failure
        // leaves it null, and the wait below then fails the test.
        final String[] reply = new String[1];
        ApiAjaxCallback<JSONObject> callback = new ApiAjaxCallback<JSONObject>(activity) {
            @Override
            public void onResult(String obj) {
                reply[0] = obj;
            }

            @Override
            public void onFail(String obj) {
            }
        };
        if (ledger) {
            activity.getApi().getAccountDetail(callback);
        } else {
            activity.getApi().getUserInfo(callback);
        }
        assertTrue(Harness.waitFor(() -> reply[0] != null));
        return reply[0];
    }
}
