/*
 * Drives the Me tab inside the main activity that Harness opens for a freshly signed-up user,
 * going through the app's own API and VolleyHelper calls instead of stubbing them. One test checks
 * the summary text and which activity each tab entry and header button starts, always with the
 * signed-in user's id in the "user" extra. Another follows the avatar flow: pick intent, crop
 * intent, then upload, ending with the stored profile holding the server's URL and one JPEG on
 * disk. The last walks the certification screen, which refuses to apply until the profile, phone
 * binding and three album photos are done. Tab views are read only after meTab has switched tabs
 * and looked up the fragment tagged "me".
 */
package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.me.AccountActivity;
import com.obdevio.callwo.me.AlbumActivity;
import com.obdevio.callwo.me.InviteActivity;
import com.obdevio.callwo.me.RechargeActivity;
import com.obdevio.callwo.me.SettingActivity;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.CertificationActivity;
import com.obdevio.callwo.user.EditActivity;
import com.obdevio.callwo.user.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeTest extends AppTestCase {

    /** The summary, every entry of the tab and its header buttons; a man gets no certification button. */
    @Test
    public void summaryAndEntries() {
        Intent signedUp = Harness.signUp("me" + System.nanoTime(), "secret1", false);
        User user = (User) signedUp.getSerializableExtra("user");
        Activity main = Harness.open(signedUp);
        View me = meTab(main);
        String shown = Harness.visibleText(main);
        // The expected strings show visibleText joining the visible texts with " | ". So this
        // checks, in order, the nickname, the id, the edit link and a diamond count of 0 for a new
        // account.
        assertTrue(shown, shown.contains(user.basic_info.nickname + " | ID: " + user.user_id + " | 编辑资料 › | 我的钻石 | 0"));
        // Parallel pairs of a clickable view id and the activity it must start. A new entry needs
        // both the id and the class.
        Object[][] entries = {{R.id.user_header, EditActivity.class}, {R.id.me_account, AccountActivity.class},
                {R.id.me_recharge, RechargeActivity.class}, {R.id.me_album, AlbumActivity.class},
                {R.id.me_setting, SettingActivity.class}, {R.id.me_invite, InviteActivity.class}};
        for (Object[] entry : entries) {
            me.findViewById((Integer) entry[0]).performClick();
            // nextStarted consumes the intent, so the next loop pass reads only the intent started
            // by its own click.
            Intent intent = Harness.nextStarted();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            assertEquals(user.user_id, ((User) intent.getSerializableExtra("user")).user_id);
        }
        TextView preview = (TextView) me.findViewById(R.id.header_button_left);
        assertEquals("预览", preview.getText().toString());
        // The left header button opens the user's own profile with OPERATION set to PREVIEW,
        // rather than the VIEW used from a chat.
        preview.performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PREVIEW", intent.getStringExtra("OPERATION"));
        me.findViewById(R.id.header_button_right).performClick();
        assertEquals(CertificationActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());

        // A separate man's account opens its own main activity. His certification button is GONE,
        // not merely INVISIBLE.
        View man = meTab(Harness.open(Harness.signUp("mm" + System.nanoTime(), "secret1", true)));
        assertEquals(View.GONE, man.findViewById(R.id.header_button_right).getVisibility());
    }

    /** A picked image is cropped, saved as a JPEG and uploaded; the stored profile takes the server's URL. */
    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        Activity main = Harness.open(Harness.signUp("ma" + System.nanoTime(), "secret1", false));
        View me = meTab(main);
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Harness.mediaStore(picked.getPath());
        // a picker that returns nothing is told
        me.findViewById(R.id.header_user_avatar).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An OK result whose intent carries no data URI must produce the 图片不存在 toast instead of a
        // crop request.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());
        // Drains every intent still started for result and checks that none of them is a crop
        // request.
        for (ShadowActivity.IntentForResult left; (left = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertFalse("no crop", "com.android.camera.action.CROP".equals(left.intent.getAction()));
        }

        me.findViewById(R.id.header_user_avatar).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answering with the registered media URI makes the tab resolve it to the file and start
        // the crop on a file URI.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The crop's OK result carries a 200x200 bitmap in the "data" extra, and that bitmap is
        // what gets saved and uploaded.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // SPUtils keeps the signed-in user's id under "currentUser", with "" as the default when
        // no key is stored.
        final String id = (String) SPUtils.get(main, "currentUser", "");
        // The upload counts as done only once the cached profile's avstar contains
        // "/files/avstar_" followed by this user's id.
        assertTrue(Harness.waitFor(() -> Util.getUserInfo(main, id).basic_info.avstar.contains("/files/avstar_" + id)));
        String[] saved = new File(Environment.getExternalStorageDirectory(), "Miwo/bitmap").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".jpg"));
    }

    /**
     * Each pending step opens its screen; applying early is refused. Once the profile is complete (EditActivity),
     * the phone bound (BindActivity) and three photos uploaded, the steps show done and the application goes through.
     */
    @Test
    public void certificationStepsAndApplication() throws Exception {
        final BaseFragmentActivity main = (BaseFragmentActivity) Harness.open(Harness.signUp("mc" + System.nanoTime(), "secret1", false));
        meTab(main).findViewById(R.id.header_button_right).performClick();
        final Activity cert = Harness.open(Harness.nextStarted());
        // Before any work, each of the three steps shows 去完成.
        assertTrue(Harness.visibleText(cert).contains("第一步：完善基本资料 | 去完成 | 第二步：绑定手机号 | 去完成 | 第三步：上传至少3张照片 | 去完成"));
        cert.findViewById(R.id.process_certification).performClick();
        // Applying early only shows a toast; the screen must stay open.
        assertTrue(Harness.waitFor(() -> "请先完成以上认证步骤".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(cert.isFinishing());
        // Steps and screens are parallel arrays. The order 1, 3, 2 puts BindActivity at i == 2,
        // the only screen the loop actually drives; the other two are checked only for their
        // target and the "user" extra.
        int[] steps = {R.id.certification_step_1, R.id.certification_step_3, R.id.certification_step_2};
        Class<?>[] screens = {EditActivity.class, AlbumActivity.class, BindActivity.class};
        for (int i = 0; i < 3; i++) {
            cert.findViewById(steps[i]).performClick();
            Intent intent = Harness.nextStarted();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertTrue(intent.hasExtra("user"));
            if (i == 2) {
                bind(Harness.open(intent));
            }
        }
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        final boolean[] saved = new boolean[1];
        main.getApi().updateProfile(new JSONObject().put("birthday", "1996-03-08").put("city", "杭州").put("signature", "你好"),
                new ApiAjaxCallback<JSONObject>(main) {
                    public void onResult(String obj) {
                        saved[0] = true;
                    }

                    public void onFail(String obj) {
                    }
                });
        assertTrue(Harness.waitFor(() -> saved[0]));
        // Upload parameters are a single "image" entry holding a base64 64x64 bitmap. The same
        // list is sent three times to reach the three-photo step.
        HashMap<String, String> image = new HashMap<String, String>();
        image.put("name", "image");
        image.put("value", Util.bitmapToBase64(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>(Collections.singletonList(image));
        for (int i = 0; i < 3; i++) {
            VolleyHelper.getHelper(main).uploadAlbum(files);
        }
        // The certification screen stays open throughout, so this waits for it to refresh and show
        // every step as rewarded and done.
        assertTrue(Harness.waitFor(() -> Harness.visibleText(cert).contains(
                "第一步：完善基本资料 | 已获奖励 | 已完成 | 第二步：绑定手机号 | 已获奖励 | 已完成 | 第三步：上传至少3张照片 | 已获奖励 | 已完成")));
        cert.findViewById(R.id.process_certification).performClick();
        // Once all steps are done, applying finishes the screen and shows 申请已提交.
        assertTrue(Harness.waitFor(() -> cert.isFinishing()));
        assertEquals("申请已提交", ShadowToast.getTextOfLatestToast());
    }

    /** BindActivity as a person uses it: the number, the code the server sent, then 完成. */
    private static void bind(final Activity bind) {
        // nanoTime % 100000000 + 100000000 always has nine digits, and substring(1) keeps the last
        // eight, leading zeros included. For example, ...012345678 gives 112345678, then
        // "12345678", then "13912345678": 11 digits in all.
        String phone = "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
        ((TextView) bind.findViewById(R.id.user_phone)).setText(phone);
        // Harness.smsCode runs the click that asks for a code and returns the code sent to that
        // phone for type "mobile".
        String code = Harness.smsCode(() -> bind.findViewById(R.id.bind_send_verify).performClick(), phone, "mobile");
        ((TextView) bind.findViewById(R.id.bind_verify)).setText(code);
        // The right header button submits the number and code; the 绑定成功 toast marks the binding as
        // done.
        bind.findViewById(R.id.header_button_right).performClick();
        assertTrue(Harness.waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    private static View meTab(Activity main) {
        main.findViewById(R.id.tab_me).performClick();
        // This wait's condition holds at once and its result is ignored; only the tab click before
        // it matters to callers.
        Harness.waitFor(() -> true);
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("me").getView();
    }
}
