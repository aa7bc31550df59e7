/*
 * Checks that the diamond ledger lists a credit and a debit after a purchase. It signs up two
 * users and gives the second ten diamonds through the server's Diamonds helper. That user then
 * buys messaging toward the first, waiting for the reply through a Bought subscriber. The stored
 * profile is refreshed before the Me tab is opened, because the tab's balance and the ledger
 * screen it opens read that profile.
 */
package com.obdevio.callwo.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.BuyMessageRes;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.Util;

import org.junit.Test;

import de.greenrobot.event.EventBus;
import stubs.server.Diamonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /** Collects the reply to a message purchase. */
    public static class Bought {
        /**
         * volatile because the bus thread writes the reply while the waitFor lambda polls it from
         * the test.
         */
        public volatile BuyMessageRes res;

        public void onEventMainThread(BuyMessageRes r) {
            res = r;
        }
    }

    /** A credit (10 diamonds paid for) and a debit (messaging bought, -9): newest first, signs by type. */
    @Test
    public void ledgerShowsBalanceAndEntries() {
        User other = (User) Harness.signUp("acb" + System.nanoTime(), "secret1", false).getSerializableExtra("user");
        final BaseFragmentActivity main = (BaseFragmentActivity) Harness.open(Harness.signUp("aca" + System.nanoTime(), "secret1", true));
        // Ten given minus the nine paid below leaves 1, the balance the Me tab is awaited to show.
        Diamonds.give(((User) main.getIntent().getSerializableExtra("user")).getUserId(), 10);
        final Bought bought = new Bought();
        EventBus.getDefault().register(bought);
        VolleyHelper.getHelper(main).buyMessage("9", "" + other.user_id);
        assertTrue(Harness.waitFor(() -> bought.res != null));
        assertEquals(1, bought.res.getCode());
        // the Me tab takes the refreshed profile, and hands it to the ledger
        VolleyHelper.getHelper(main).getUserInfo(Util.getUserToken(main));
        main.findViewById(R.id.tab_me).performClick();
        assertTrue(Harness.waitFor(() -> "1".equals(text(main, R.id.user_diamond_balance))));
        main.findViewById(R.id.me_account).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        final Activity account = Harness.open(intent);
        final ListView list = (ListView) account.findViewById(R.id.account_detail_list);
        assertTrue(Harness.waitFor(() -> list.getChildCount() == 2));
        String shown = Harness.visibleText(account);
        assertTrue(shown, shown.contains("余额:1钻石 | 可通话:0分钟"));
        // Newest entry first: the "-9" debit comes before the "+10" credit. [-0-9: ]+ accepts any
        // timestamp in either entry.
        assertTrue(shown, shown.matches(".*开通消息\\(1天\\) \\| [-0-9: ]+ \\| -9 \\| 充值 \\| [-0-9: ]+ \\| \\+10.*"));
    }

    private static String text(Activity activity, int id) {
        // Idling the main looper first applies any pending UI updates. A missing view gives null
        // instead of an exception.
        shadowOf(Looper.getMainLooper()).idle();
        View v = activity.findViewById(id);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }
}
