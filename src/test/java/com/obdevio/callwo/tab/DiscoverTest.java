package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.GetUsersRes;
import com.obdevio.callwo.EventBusModel.RegisterRes;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.model.Users;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.UserInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover tab: user_find pages shown as one wide row and two pairs per five users, its two filters, a profile. */
public class DiscoverTest extends AppTestCase {

    /** Counts sign-ups (with the ids), user_find replies, and first and later pages' rows being built. */
    public static class Replies {
        public int registered, found, loaded, appended;
        public Map<String, Integer> ids = new HashMap<String, Integer>();

        public void onEvent(RegisterRes res) {
            registered++;
            ids.put(res.getUser_info().getBasic_info().getNickname(), res.getUser_info().getUserId());
        }

        public void onEvent(GetUsersRes res) {
            found++;
        }

        public void onEvent(Discover3Fragment.DataList data) {
            loaded++;
        }

        public void onEvent(Discover3Fragment.MyData data) {
            appended++;
        }
    }

    private final Replies replies = new Replies();

    /** Registers 25 users p0..p24, one after another, through the app's register call; returns their ids. */
    private Map<String, Integer> register(String prefix) {
        EventBus.getDefault().register(replies);
        for (int i = 0; i < 25; i++) {
            VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).register(prefix + i, "secret1", i % 2 == 0 ? "男" : "女", "");
            final int count = i + 1;
            assertTrue(Harness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return replies.registered == count;
                }
            }));
        }
        return replies.ids;
    }

    private static Discover3Fragment discover(Activity main) {
        main.findViewById(R.id.tab_discover).performClick();
        return (Discover3Fragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("discover");
    }

    /** The rows' users in order; null stands for the loading row. */
    private static List<User> rows(RecyclerView list) {
        List<User> out = new ArrayList<User>();
        for (Users row : ((Discover3Fragment.MyAdapter) list.getAdapter()).getMlist()) {
            if (row.getType() == 2) {
                out.add(null);
            }
            for (User u : new User[]{row.getUser1(), row.getUser2()}) {
                if (u != null) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** The rows' nicknames in order; "-1" stands for the loading row. */
    private static List<String> users(RecyclerView list) {
        List<String> out = new ArrayList<String>();
        for (User u : rows(list)) {
            out.add(u == null ? "-1" : u.getBasic_info().getNickname());
        }
        return out;
    }

    private static void waitFor(final RecyclerView list, final String nickname) {
        assertTrue(users(list).toString(), Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return users(list).contains(nickname);
            }
        }));
    }

    /** Scrolls to the last row; when that asks for another page, waits until its rows are appended. */
    private boolean scrollToEnd(RecyclerView list) {
        final int found = replies.found, appended = replies.appended;
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (!users(list).contains("-1") && replies.found == found) {
            return false;
        }
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replies.appended > appended;
            }
        }));
        return true;
    }

    @Test
    public void pagesAndOpensProfile() {
        String p = "d" + System.nanoTime() + "_";
        register(p);
        Activity main = Harness.open(Harness.signUp(p + "me", "secret1", false));
        Discover3Fragment fragment = discover(main);
        // a woman not certified gets no filter button
        assertFalse(fragment.getView().findViewById(R.id.header_button_right).isShown());
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.mainlist);
        waitFor(list, p + 24);
        // the 20 newest others: p24 wide, then pairs (p23, p22) and (p21, p20), and so on
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(p + 24, users(list).get(0));
        assertEquals(p + 23, users(list).get(1));
        assertFalse(users(list).contains(p + 4));

        // the next page is appended below
        assertTrue(scrollToEnd(list));
        assertEquals(p + 5, users(list).get(19));
        assertEquals(p + 4, users(list).get(20));
        // until a page comes back empty: then no more is asked for
        int rows = list.getAdapter().getItemCount();
        for (int i = 0; i < 20 && scrollToEnd(list); i++) {
            assertFalse(users(list).contains("-1"));
            if (rows == list.getAdapter().getItemCount()) {
                break;
            }
            rows = list.getAdapter().getItemCount();
        }
        assertFalse(scrollToEnd(list));
        assertEquals(rows, list.getAdapter().getItemCount());

        // the wide row's picture opens that user's profile; a drag over it (more than 5 px) does not
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View avatar = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_avatar);
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 3, 0));
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 3, 40, 0));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 3, 0));
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 3, 3, 0));
        Intent profile = Harness.nextStarted();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(Harness.visibleText(Harness.open(profile)).contains(p + 24));
    }

    @Test
    public void filtersOfACertifiedWoman() {
        String p = "f" + System.nanoTime() + "_";
        final String id = register(p).get(p + 1) + "";
        Intent intent = Harness.signUp(p + "me", "secret1", false);
        // p1 gains popularity [friend_info]: its profile is opened as a chat opens it, by id only
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
        fromChat.putExtra("targetId", id).putExtra("OPERATION", "VIEW").putExtra("isFromChat", true);
        final Activity profile = Harness.open(fromChat);
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Util.getUserInfo(RuntimeEnvironment.getApplication(), id) != null
                        && Harness.visibleText(profile).contains(p + 1);
            }
        }));

        ((User) intent.getSerializableExtra("user")).is_verify = 1;
        Activity main = Harness.open(intent);
        Discover3Fragment fragment = discover(main);
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.mainlist);
        waitFor(list, p + 24);
        assertFalse(users(list).contains(p + 1));

        // the filter button opens the menu; "人气" reloads from page 1, most popular first
        fragment.getView().findViewById(R.id.header_button_right).performClick();
        assertTrue(main.findViewById(R.id.discover_menu).isShown());
        main.findViewById(R.id.button_discover_female).performClick();
        assertFalse(main.findViewById(R.id.discover_menu).isShown());
        waitForPage1();
        assertEquals(12, list.getAdapter().getItemCount());
        assertTrue(users(list).contains(p + 1));
        // a further page keeps the filter: still by popularity, nobody twice
        assertTrue(scrollToEnd(list));
        List<User> shown = rows(list);
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(users(list).toString(), shown.get(i - 1).count_renqi >= shown.get(i).count_renqi);
            assertEquals(i, users(list).indexOf(users(list).get(i)));
        }
    }

    /** Waits until a first page has replaced the list. */
    private void waitForPage1() {
        final int loaded = replies.loaded;
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replies.loaded > loaded;
            }
        }));
    }
}
