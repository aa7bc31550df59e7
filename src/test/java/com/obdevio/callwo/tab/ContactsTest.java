package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.AcceptCallRes;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.contact.SearchActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.user.UserInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts tab: the list from contact_list, its letter sections and side bar, the filter, opening a contact. */
public class ContactsTest extends AppTestCase {

    /** Counts accept_phone replies: answering a call is how the app makes two users contacts. */
    public static class Replies {
        public int n;

        public void onEvent(AcceptCallRes res) {
            n++;
        }
    }

    /** Signs the given users up, then the owner (who stays signed in); returns the owner's MainActivity intent. */
    private static Intent signUpAll(User[] others, String owner, String... names) {
        for (int i = 0; i < names.length; i++) {
            others[i] = (User) Harness.signUp(names[i], "secret1", i % 2 == 0).getSerializableExtra("user");
        }
        return Harness.signUp(owner, "secret1", false);
    }

    /** The signed-in user accepts a call from each: answering a call is how the app makes two users contacts. */
    private static void befriend(User[] others) {
        final Replies replies = new Replies();
        EventBus.getDefault().register(replies);
        // one at a time, so that the server keeps them in this order
        for (int i = 0; i < others.length; i++) {
            VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).acceptCall("1", others[i].getUserId() + "");
            final int count = i + 1;
            assertTrue(Harness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return replies.n == count;
                }
            }));
        }
        EventBus.getDefault().unregister(replies);
    }

    private static ContactFragment contacts(Activity main) {
        return (ContactFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("contact");
    }

    private static void waitForRows(final ListView list, final int rows) {
        boolean ok = Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() > 0;
            }
        });
        assertTrue("rows " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()) + " children " + list.getChildCount(), ok);
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    /** The header label a row shows, or null when its header is hidden. */
    private static String header(View row) {
        View header = row.findViewById(R.id.section);
        TextView label = (TextView) header.findViewById(R.id.lable_text);
        return header.getVisibility() != View.VISIBLE || label == null ? null : label.getText().toString();
    }

    @Test
    public void listFilterAndOpenContact() {
        long n = System.nanoTime();
        User[] others = new User[2];
        Activity main = Harness.open(signUpAll(others, "amy" + n, "Bob" + n, "张三" + n));
        final View empty = main.findViewById(R.id.c_ll);
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return empty.isShown();
            }
        }));
        assertTrue(Harness.visibleText(main).contains("还没有联系人"));
        // once they are contacts, a pull to refresh shows them
        befriend(others);
        View pull = main.findViewById(R.id.refresh_view);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 10, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
        ListView list = (ListView) main.findViewById(R.id.listview);
        waitForRows(list, 2);
        assertFalse(empty.isShown());
        String text = Harness.visibleText(main);
        assertTrue(text, text.contains("B | Bob" + n) && text.contains("Z | 张三" + n) && text.contains("2位联系人"));

        // the filter: a part of a nickname, then a text matching nobody, then the clear button
        EditText box = (EditText) main.findViewById(R.id.search_input);
        box.setText("张");
        waitForRows(list, 1);
        assertEquals("张三" + n, ((User) list.getAdapter().getItem(0)).getBasic_info().getNickname());
        // a text matching nobody leaves the last matches shown (the filter runs at once here)
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                command.run();
            }
        });
        box.setText("nobody");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        main.findViewById(R.id.cancel_search).performClick();
        waitForRows(list, 2);

        // a contact opens the friend's profile
        tap(list.getChildAt(0).findViewById(R.id.section2));
        Intent profile = Harness.nextStarted();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("isFriend", false));
        Activity info = Harness.open(profile);
        assertTrue(Harness.visibleText(info).contains("Bob" + n));

        // the first row's button and the header's both lead to adding a friend
        tap(list.getChildAt(0).findViewById(R.id.add_friend));
        assertEquals(SearchActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        contacts(main).getView().findViewById(R.id.header_button_right).performClick();
        assertEquals(SearchActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
    }

    @Test
    public void lettersSectionsAndSideBar() {
        long n = System.nanoTime();
        // given out of order; '9' and '_' have no letter and go to '#', last
        User[] others = new User[8];
        Intent intent = signUpAll(others, "me" + n, "9x" + n, "zoe" + n, "_y" + n, "Bob" + n, "赵四" + n,
                "ann" + n, "ben" + n, "Abe" + n);
        befriend(others);
        Activity main = Harness.open(intent);
        final ListView list = (ListView) main.findViewById(R.id.listview);
        waitForRows(list, 8);
        ContactFragment.StoreListAdaptor adapter = (ContactFragment.StoreListAdaptor) list.getAdapter();
        String[] expected = {"A", null, "B", null, "Z", null, "#", null};
        for (int i = 0; i < 8; i++) {
            assertEquals("row " + i, expected[i], header(adapter.getView(i, null, list)));
        }
        assertEquals("[A, B, Z, #]", java.util.Arrays.toString(adapter.getSections()));
        assertEquals(6, adapter.getPositionForSection(3));
        // the list hands any recycled row to getView: one drawn without a header, reused for the first row,
        // shows the first letter and the add-friend button again
        assertEquals("A", header(adapter.getView(0, adapter.getView(1, null, list), list)));

        // touching 'Z' on the side bar (third of four letters) moves the list to the first Z row
        final View sideBar = main.findViewById(R.id.sideBar);
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sideBar.getHeight() > 0;
            }
        }));
        float y = sideBar.getHeight() * 2.5f / 4;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, y, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, y, 0));
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getFirstVisiblePosition() == 4;
            }
        }));
        assertFalse(Harness.visibleText(main).contains("Abe" + n));
    }

    /** 32 contacts, every other one without a letter: the list sorts them, letters first, in their order. */
    @Test
    public void manyContactsUnderOneLetterAndNone() {
        long n = System.nanoTime();
        User[] others = new User[32];
        String[] names = new String[32];
        for (int i = 0; i < 32; i++) {
            names[i] = (i % 2 == 0 ? "a" : "_") + i + "x" + n;
        }
        Intent intent = signUpAll(others, "me" + n, names);
        befriend(others);
        ListView list = (ListView) Harness.open(intent).findViewById(R.id.listview);
        waitForRows(list, 32);
        assertEquals("a2x" + n, ((User) list.getAdapter().getItem(1)).getBasic_info().getNickname());
        assertEquals("_1x" + n, ((User) list.getAdapter().getItem(16)).getBasic_info().getNickname());
    }
}
