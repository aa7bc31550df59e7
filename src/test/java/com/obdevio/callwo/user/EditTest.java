/*
 * Exercises EditActivity, reached from the Me tab's header, as a user would. Nickname goes through
 * an AlertDialog; birthday, height, weight and city go through wheel pickers in a bottom dialog
 * with confirm and close footer buttons. Signature, tag and interests use sub-screens started for
 * result. A Posted subscriber on EventBus keeps the last User posted, which shows what was saved.
 * Helpers must run in order: openEdit first, then open to show a dialog and get its picker, then
 * confirm, which waits until the row shows the saved value and the dialog is gone.
 */
package com.obdevio.callwo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.widget.wheelview.AreasWheel;
import com.obdevio.callwo.widget.wheelview.DateSelectorWheelView;
import com.obdevio.callwo.widget.wheelview.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditTest extends AppTestCase {

    /** The last profile the screens posted. */
    public static class Posted {
        public volatile User user;

        public void onEventMainThread(User u) {
            user = u;
        }
    }

    /** Nickname, birthday, height, weight and city, each picked in its dialog, saved and shown; the Me tab follows. */
    @Test
    public void fieldsArePickedSavedAndShown() {
        // true signs up a man; the other two tests use false.
        Activity main = Harness.open(Harness.signUp("ed" + System.nanoTime(), "secret1", true));
        final Activity edit = openEdit(main);
        assertTrue(Harness.waitFor(() -> "火星".equals(text(edit, R.id.user_city)))); // no city yet
        Posted posted = new Posted();
        // Registering before the first edit means every save from here on can be seen through
        // posted.
        EventBus.getDefault().register(posted);
        String nickname = "新" + System.nanoTime();
        nickname(edit, nickname);
        assertTrue(Harness.waitFor(() -> nickname.equals(text(edit, R.id.user_nickname))));
        // The editor's save must also update the Me tab's summary in the main activity behind it.
        assertTrue(Harness.waitFor(() -> Harness.visibleText(main).contains(nickname + " | ID: ")));

        DateSelectorWheelView date = (DateSelectorWheelView) open(edit, R.id.user_birthday_container, R.id.datePicker);
        assertEquals("1990-01-01", date.getSelectedDate()); // none stored yet
        // Year, month and day are set as strings, the month and day zero-padded, to get
        // 1995-06-15.
        date.setCurrentYear("1995");
        date.setCurrentMonth("06");
        date.setCurrentDay("15");
        confirm(edit, R.id.user_birthday, "1995-06-15");
        WheelView height = (WheelView) open(edit, R.id.user_height_container, R.id.numberPicker);
        // The height wheel's index is the value minus 145: 170 cm is item 25, and item 30 is 175
        // cm.
        assertEquals(170 - 145, height.getCurrentItem()); // opens at the stored value
        height.setCurrentItem(30);
        confirm(edit, R.id.user_height, "175cm");
        // a closed dialog changes nothing
        ((WheelView) open(edit, R.id.user_weight_container, R.id.numberPicker)).setCurrentItem(10);
        // The close button dismisses without saving. The wait makes sure the picker is gone before
        // the unchanged 60kg is checked.
        edit.findViewById(R.id.footer_close_button).performClick();
        assertTrue(Harness.waitFor(() -> edit.findViewById(R.id.numberPicker) == null));
        assertEquals("60kg", text(edit, R.id.user_weight));
        WheelView weight = (WheelView) open(edit, R.id.user_weight_container, R.id.numberPicker);
        // The weight wheel's index is the value minus 30: 60 kg is item 30, and item 40 is 70 kg.
        assertEquals(60 - 30, weight.getCurrentItem());
        weight.setCurrentItem(40);
        confirm(edit, R.id.user_weight, "70kg");

        AreasWheel city = (AreasWheel) open(edit, R.id.user_city_container, R.id.cityPicker);
        assertEquals("河北,保定", city.getArea()); // no stored city: the third province, its middle city
        ((WheelView) city.findViewById(R.id.wv_province)).setCurrentItem(10);
        assertEquals("浙江,绍兴", city.getArea()); // a new province opens at its middle city
        ((WheelView) city.findViewById(R.id.wv_city)).setCurrentItem(0);
        // Cleared so the wait below counts only a post caused by this confirm.
        posted.user = null;
        // The row shows only the city, while the picker's getArea gives "province,city".
        confirm(edit, R.id.user_city, "杭州");
        assertTrue(Harness.waitFor(() -> posted.user != null && "杭州".equals(posted.user.basic_info.city)));
        User saved = posted.user;
        // The one post after the city save carries all earlier choices: the birthday string plus
        // height and weight as plain numbers, without units.
        assertEquals(Arrays.asList("1995-06-15", 175, 70), Arrays.asList(saved.basic_info.birthday, saved.basic_info.height, saved.basic_info.weight));
        // the next opening starts from the choice
        assertEquals("浙江,杭州", ((AreasWheel) open(edit, R.id.user_city_container, R.id.cityPicker)).getArea());
    }

    /** A stored city is looked up in the province/city database: shown, and the picker opens at it. */
    @Test
    public void storedCityIsFoundInTheDatabase() throws Exception {
        final BaseFragmentActivity main = (BaseFragmentActivity) Harness.open(Harness.signUp("ec" + System.nanoTime(), "secret1", false));
        final boolean[] saved = new boolean[1];
        // The city is stored through the API alone, bypassing the editor, so the editor's lookup
        // starts from a city it did not pick itself.
        main.getApi().updateProfile(new JSONObject().put("city", "汕头"), new ApiAjaxCallback<JSONObject>(main) {
            public void onResult(String obj) {
                saved[0] = true;
            }

            public void onFail(String obj) {
            }
        });
        assertTrue(Harness.waitFor(() -> saved[0]));
        VolleyHelper.getHelper(main).getUserInfo(Util.getUserToken(main)); // the Me tab takes the refreshed profile
        final String id = (String) SPUtils.get(main, "currentUser", "");
        // The wait ends only when the cached profile for the current user shows 汕头.
        assertTrue(Harness.waitFor(() -> "汕头".equals(Util.getUserInfo(main, id).basic_info.city)));
        final Activity edit = openEdit(main);
        // The editor looks the stored city up after it opens, so the wait is needed; the result
        // lands in the MainApplication singleton's cid.
        assertTrue(Harness.waitFor(() -> MainApplication.getInstance().getCid() == 4)); // its place in 广东's list
        assertEquals("汕头", text(edit, R.id.user_city));
        // The picker opens at the stored city rather than at the default 河北,保定.
        assertEquals("广东,汕头", ((AreasWheel) open(edit, R.id.user_city_container, R.id.cityPicker)).getArea());
    }

    /** Signature, role tag and interests (at most five), each saved on its screen and shown back in the editor. */
    @Test
    public void signatureTagAndInterestsAreShownBack() {
        final Activity edit = openEdit(Harness.open(Harness.signUp("es" + System.nanoTime(), "secret1", false)));
        edit.findViewById(R.id.user_signature_button).performClick();
        // Sub-screens are started for result. The test opens the intent itself and later passes
        // the result back with receiveResult.
        Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity signature = Harness.open(intent);
        ((EditText) signature.findViewById(R.id.signature)).setText("今天天气不错");
        signature.findViewById(R.id.header_button_right).performClick();
        assertTrue(Harness.waitFor(() -> signature.isFinishing()));
        // The result is forwarded with null data. The editor still shows 修改成功 and the new
        // signature, so it does not read them from the result intent.
        shadowOf(edit).receiveResult(intent, shadowOf(signature).getResultCode(), null);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("今天天气不错", text(edit, R.id.user_signature));

        edit.findViewById(R.id.user_tag_button).performClick();
        final Activity tag = Harness.open(shadowOf(edit).getNextStartedActivityForResult().intent);
        // The tag screen starts on the men's list; 女生 switches it, and 萌妹子 becomes the first tag.
        assertTrue(Harness.waitFor(() -> Harness.visibleText(tag).contains("男生 | 女生 | 暖男 | 大叔")));
        tag.findViewById(R.id.tag_female).performClick();
        ViewGroup tags = (ViewGroup) tag.findViewById(R.id.tag_container);
        assertEquals("萌妹子", ((TextView) tags.getChildAt(0).findViewById(R.id.user_tag_text)).getText().toString());
        tags.getChildAt(2).findViewById(R.id.user_tag_text).performClick();
        // No result is forwarded here, so the editor row is waited on to show 女神, the third female
        // tag.
        tag.findViewById(R.id.header_button_right).performClick();
        assertTrue(Harness.waitFor(() -> "女神".equals(text(edit, R.id.user_tag))));

        edit.findViewById(R.id.user_interest_button).performClick();
        intent = shadowOf(edit).getNextStartedActivityForResult().intent;
        final Activity interest = Harness.open(intent);
        final ViewGroup offered = (ViewGroup) interest.findViewById(R.id.interest_tags_container);
        // The first category offers six tags, one more than the limit of five.
        assertTrue(Harness.waitFor(() -> offered.getChildCount() == 6)); // the first category's tags
        ViewGroup chosen = (ViewGroup) interest.findViewById(R.id.user_interest_container);
        offered.getChildAt(0).findViewById(R.id.user_tag_text).performClick();
        offered.getChildAt(0).findViewById(R.id.user_tag_text).performClick(); // twice: still one
        assertEquals(1, chosen.getChildCount());
        // Tags 1 to 5 are tapped after tag 0: indexes 0 to 4 are accepted and index 5 brings up
        // the notice.
        for (int i = 1; i < 6; i++) {
            offered.getChildAt(i).findViewById(R.id.user_tag_text).performClick();
        }
        assertEquals(5, chosen.getChildCount()); // the sixth is refused with a notice
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // The notice is dismissed before tapping again; it does not undo anything.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chosen.getChildAt(0).performClick(); // tapping a chosen one takes it out
        assertEquals(4, chosen.getChildCount());
        interest.findViewById(R.id.header_button_right).performClick();
        assertTrue(Harness.waitFor(() -> interest.isFinishing()));
        shadowOf(edit).receiveResult(intent, shadowOf(interest).getResultCode(), null);
        // The editor joins interests with 、. They are compared as sets so the order does not
        // matter.
        assertEquals(new HashSet<String>(Arrays.asList("健身", "篮球", "足球", "游泳")),
                new HashSet<String>(Arrays.asList(text(edit, R.id.user_interest).split("、"))));
    }

    private static Activity openEdit(Activity main) {
        main.findViewById(R.id.tab_me).performClick();
        Harness.waitFor(() -> true);
        // The Me tab's header row is the way into the editor, and the test asserts that it starts
        // EditActivity.
        main.findViewById(R.id.user_header).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        return Harness.open(intent);
    }

    private static void nickname(Activity edit, String nickname) {
        edit.findViewById(R.id.user_nickname_container).performClick();
        // The nickname dialog is the most recent AlertDialog, and its positive button saves what
        // was typed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editdialog_et)).setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a row and returns its bottom dialog's picker. */
    private static View open(Activity edit, int row, int picker) {
        edit.findViewById(row).performClick();
        Harness.waitFor(() -> true);
        // The picker is found through the activity, so the bottom dialog's views are in its
        // hierarchy. Null means the dialog did not open.
        return edit.findViewById(picker);
    }

    /** Confirms the open dialog; the row shows what the server saved, and the dialog is gone. */
    private static void confirm(final Activity edit, final int label, final String shown) {
        edit.findViewById(R.id.footer_confirm_button).performClick();
        // Passes only when the label shows the expected text and the confirm button has left the
        // hierarchy. The expected text doubles as the failure message.
        assertTrue(shown, Harness.waitFor(() -> shown.equals(text(edit, label)) && edit.findViewById(R.id.footer_confirm_button) == null));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
