package com.obdevio.callwo.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.RegisterRes;
import com.obdevio.callwo.EventBusModel.SearchResults;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.user.UserInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add friend: hot role tags [hotrenwutag_list], search by name or tag [search_list] page by page, a profile. */
public class SearchTest extends AppTestCase {

    /** Counts sign-ups and search replies. */
    public static class Replies {
        public int registered, searched;
        public String lastText;

        public void onEvent(RegisterRes res) {
            registered++;
        }

        public void onEvent(SearchResults res) {
            lastText = res.getText();
            searched++;
        }
    }

    private final Replies replies = new Replies();

    /** Opens the search from the contacts tab's header button, signed in as a new user. */
    private static Activity openSearch(String owner) {
        FragmentActivity main = (FragmentActivity) Harness.open(Harness.signUp(owner, "secret1", true));
        TextView add = (TextView) main.getSupportFragmentManager().findFragmentByTag("contact").getView()
                .findViewById(R.id.header_button_right);
        assertEquals("添加", add.getText().toString());
        add.performClick();
        Intent search = Harness.nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        return Harness.open(search);
    }

    /** Waits for the next search reply(ies) after the action run since the count was taken. */
    private void waitForReplies(final int before) {
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replies.searched > before;
            }
        }));
    }

    /** Scrolls to the last row; when that asks for another page, waits for the reply. */
    private boolean scrollToEnd(RecyclerView list) {
        int before = replies.searched;
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int last = list.getAdapter().getItemCount() - 1;
        if (replies.searched == before && list.getAdapter().getItemViewType(last) != 2) {
            return false;
        }
        waitForReplies(before);
        return true;
    }

    /** Searches for the text and counts the rows the list then shows on screen. */
    private int shownRows(RecyclerView list, EditText box, final String text) {
        final int before = replies.searched;
        enter(box, text);
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replies.searched > before && text.equals(replies.lastText);
            }
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildCount();
    }

    private static void enter(EditText box, String text) {
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void searchPagesAndOpensProfile() {
        String p = "s" + System.nanoTime() + "_";
        EventBus.getDefault().register(replies);
        for (int i = 0; i < 23; i++) {
            VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).register(p + i, "secret1", i % 2 == 0 ? "男" : "女", "");
            final int count = i + 1;
            assertTrue(Harness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return replies.registered == count;
                }
            }));
        }
        final Activity search = openSearch(p + "me");
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) search.findViewById(R.id.tag_container)).getChildCount() > 0;
            }
        }));

        // each new search shows its own rows at once: a short one, then one that matches nobody
        RecyclerView list = (RecyclerView) search.findViewById(R.id.search_list);
        EditText box = (EditText) search.findViewById(R.id.search_input);
        assertEquals(4, shownRows(list, box, p + "2"));
        assertEquals(0, shownRows(list, box, p + "none"));

        // the first page holds 20 of the 23 matches
        assertTrue(shownRows(list, box, p) > 0);
        assertTrue(list.isShown());
        assertFalse(search.findViewById(R.id.search_layout3).isShown());
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(Harness.visibleText(search).contains(p + "0"));

        // scrolling to the end appends the next page; a further page comes back empty, and then nothing is asked
        assertTrue(scrollToEnd(list));
        assertEquals(23, list.getAdapter().getItemCount());
        for (int i = 0; i < 3 && scrollToEnd(list); i++) {
            assertEquals(23, list.getAdapter().getItemCount());
        }
        assertFalse(scrollToEnd(list));

        // a row opens that user's profile
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = Harness.nextStarted();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(Harness.visibleText(Harness.open(profile)).contains(p + "0"));
    }

    @Test
    public void emptySearchBackAndTag() {
        EventBus.getDefault().register(replies);
        final Activity search = openSearch("e" + System.nanoTime());
        final ViewGroup tags = (ViewGroup) search.findViewById(R.id.tag_container);
        assertTrue(Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tags.getChildCount() > 0;
            }
        }));
        EditText box = (EditText) search.findViewById(R.id.search_input);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.search_list);

        // Enter on an empty box finds nobody: an empty list, and back shows the tags again
        int before = replies.searched;
        enter(box, "");
        waitForReplies(before);
        assertTrue(list.isShown());
        assertEquals(0, list.getAdapter().getItemCount());
        search.onBackPressed();
        assertTrue(tags.isShown());
        assertFalse(search.isFinishing());

        // a tag is searched for as it is
        before = replies.searched;
        tags.getChildAt(0).findViewById(R.id.user_tag_text).performClick();
        waitForReplies(before);
        assertEquals(((TextView) tags.getChildAt(0).findViewById(R.id.user_tag_text)).getText().toString(),
                box.getText().toString());
        assertTrue(list.isShown());
        search.onBackPressed();
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }
}
