package com.obdevio.callwo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.EventBusModel.AcceptCallRes;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.chat.ChatActivity;
import com.obdevio.callwo.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile: its pages and tags, and the menu's remark, delete, report and block, and starting a chat. */
public class UserInfoTest extends AppTestCase {

    /** Counts accept_phone replies. */
    public static class Replies {
        public int accepted;

        public void onEvent(AcceptCallRes res) {
            accepted++;
        }
    }

    private final Replies replies = new Replies();

    private void waitFor(Callable<Boolean> condition) {
        assertTrue(Harness.waitFor(condition));
    }

    /** Clicks the shown text in the newest dialog (the action sheets' buttons). */
    private static void choose(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue(text, button != null && button.performClick());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the newest dialog's field and presses its positive button. */
    private static void confirm(int field, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The owner signs up after the friend and accepts a call from it (how the app makes contacts), then opens
     * the contact from the contacts tab; returns the main screen (index 0) and the profile (index 1).
     */
    private Activity[] openContact(String owner, User friend) {
        Intent intent = Harness.signUp(owner, "secret1", false);
        EventBus.getDefault().register(replies);
        VolleyHelper.getHelper(RuntimeEnvironment.getApplication()).acceptCall("1", friend.getUserId() + "");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replies.accepted == 1;
            }
        });
        Activity main = Harness.open(intent);
        final ListView list = (ListView) main.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        View row = list.getChildAt(0).findViewById(R.id.section2);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
        return new Activity[]{main, Harness.open(Harness.nextStarted())};
    }

    @Test
    public void friendProfileRemarkReportChatAndDelete() {
        final String n = "Bob" + System.nanoTime();
        User friend = (User) Harness.signUp(n, "secret1", true).getSerializableExtra("user");
        // the friend picks a role tag (TagActivity, as EditActivity opens it)
        Bundle data = new Bundle();
        data.putSerializable("USER", friend);
        final Activity tags = Harness.open(new Intent(RuntimeEnvironment.getApplication(), TagActivity.class).putExtra("DATA", data));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(tags.findViewById(R.id.tag_container), "学霸") != null;
            }
        });
        find(tags.findViewById(R.id.tag_container), "学霸").performClick();
        tags.findViewById(R.id.header_button_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tags.isFinishing();
            }
        });

        Activity[] screens = openContact("amy" + System.nanoTime(), friend);
        final Activity main = screens[0];
        final Activity info = screens[1];
        String text = Harness.visibleText(info);
        assertTrue(text, text.contains(n) && text.contains("学霸") && text.contains("男") && text.contains("170cm"));
        // no photos yet: the pager loops over one placeholder page
        ViewPager pager = (ViewPager) info.findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() > 0 && pager.getCurrentItem() > 0);

        // remark: the contacts list shows it; an empty one brings the nickname back
        info.findViewById(R.id.header_button_right).performClick();
        choose("修改备注名");
        confirm(R.id.editdialog_et, "Zed");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.visibleText(main).contains("Zed");
            }
        });
        assertFalse(Harness.visibleText(main).contains(n));
        info.findViewById(R.id.header_button_right).performClick();
        choose("修改备注名");
        confirm(R.id.editdialog_et, "");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Harness.visibleText(main).contains(n);
            }
        });

        // report: a reason from the second sheet
        info.findViewById(R.id.header_button_right).performClick();
        choose("举报");
        choose("垃圾广告");
        waitForToast("已举报用户");

        // start a chat: the rong:// address is ChatActivity's, which opens the conversation
        info.findViewById(R.id.call_user).performClick();
        Intent chat = Harness.nextStarted();
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(chat, 0);
        assertEquals(ChatActivity.class.getName(), resolved.activityInfo.name);
        chat.setClassName(RuntimeEnvironment.getApplication(), resolved.activityInfo.name);
        assertTrue(Harness.visibleText(Harness.open(chat)).contains(n));

        // delete: the profile closes and the contact leaves the list
        info.findViewById(R.id.header_button_right).performClick();
        choose("删除好友");
        assertTrue(info.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Harness.visibleText(main).contains(n);
            }
        });
    }

    @Test
    public void strangerMenuReportsWithOwnReasonAndBlocks() {
        long t = System.nanoTime();
        User other = (User) Harness.signUp("Cid" + t, "secret1", true).getSerializableExtra("user");
        Activity[] screens = openContact("ann" + t, other);
        // opened from search or discover, the profile has no friend flag: the menu offers report and block only
        Intent stranger = new Intent(screens[1].getIntent()).putExtra("isFriend", false);
        Activity info = Harness.open(stranger);
        info.findViewById(R.id.header_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除好友"));
        choose("举报");
        // the last reason asks for one's own words
        choose("其他原因");
        confirm(R.id.report_reason, "冒充他人");
        waitForToast("已举报用户");

        info.findViewById(R.id.header_button_right).performClick();
        choose("拉黑");
        waitForToast("已拉黑用户");
        // a blocked user is no longer among the contacts
        final Activity main = Harness.open(screens[0].getIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.c_ll).isShown();
            }
        });
    }

    /** One's own profile in preview, with no role tag picked yet, opens and shows the rest. */
    @Test
    public void profileWithoutRoleTagOpens() {
        User me = (User) Harness.signUp("Dee" + System.nanoTime(), "secret1", false).getSerializableExtra("user");
        Activity info = Harness.open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("user", me).putExtra("OPERATION", "PREVIEW"));
        String text = Harness.visibleText(info);
        assertTrue(text, text.contains(me.basic_info.nickname) && text.contains("女"));
    }

    /** Opened by id (as from a chat's portrait) for an account that is gone, the profile never loads: call and block do nothing. */
    @Test
    public void missingProfileOpenedById() {
        Harness.signUp("fay" + System.nanoTime(), "secret1", false);
        Activity info = Harness.open(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("targetId", "999999999").putExtra("OPERATION", "VIEW"));
        info.findViewById(R.id.call_user).performClick();
        info.findViewById(R.id.header_button_right).performClick();
        choose("拉黑");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
