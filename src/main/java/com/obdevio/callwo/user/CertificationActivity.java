/*
 * Shows a certification screen with three profile steps (basic info, phone binding, photo album)
 * for the User passed in the "user" intent extra. Each step is either marked done or wired to open
 * its editor, and a submit button sends the certification request. refreshUI redraws the steps on
 * every resume and on any RESULT_OK result. It also redraws when an EventBus User event with code
 * 1 and the same user id replaces the held user. A FinishMsg event closes the screen; EventBus
 * registration in onCreate is paired with unregistration in onDestroy.
 */
package com.obdevio.callwo.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.me.AlbumActivity;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.model.User;

import de.greenrobot.event.EventBus;

/**
 * 认证
 */

public class CertificationActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Starts as the intent copy and is swapped for newer matching User events; refreshUI
     * dereferences it, so it must be non-null.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        user = (User) getIntent().getSerializableExtra("user");

        getNavigator()
                .setBackspaceOn()
                .setTitle(getString(R.string.title_activity_certification))
                .setRightButton(false);

        // Submitting calls applyCertification; success shows a toast and closes the screen, while
        // onFail is empty, so a failed request leaves the screen open with no message.
        getAQuery().id(R.id.process_certification).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getApi().applyCertification(new ApiAjaxCallback(CertificationActivity.this) {
                    @Override
                    public void onResult(String object) {
                        Utility.showToast(CertificationActivity.this, "申请已提交", true);
                        CertificationActivity.this.finish();
                    }

                    @Override
                    public void onFail(String object) {

                    }
                });
            }
        });
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_certification;
    }

    @Override
    public void onClick(View view) {
        // Stays null for any id other than the three steps, so such clicks launch nothing.
        Intent i = null;
        switch (view.getId()){
            case R.id.certification_step_1:
                i = new Intent(this, EditActivity.class);
                break;
            case R.id.certification_step_2:
                i = new Intent(this, BindActivity.class);
                break;
            case R.id.certification_step_3:
                i = new Intent(this, AlbumActivity.class);
                break;
        }

        // The user is passed twice: inside a Bundle under "DATA" with key "USER", and directly
        // under "user", which is the key EditActivity reads.
        if (null != i) {
            Bundle b = new Bundle();
            b.putSerializable("USER", user);
            i.putExtra("DATA", b);
            i.putExtra("user", user);
            startActivity(i);
        }
    }

    private void refreshUI() {
        // Step 1 counts as done only when the server flag is exactly 1.
        if (user.is_complete_basic_info == 1) {
            getAQuery().id(R.id.certification_step_1).text("已完成").enabled(false).textColor(getResources().getColor(R.color.black));
            getAQuery().id(R.id.prize_1).visible();
        } else {
            getAQuery().id(R.id.certification_step_1).clicked(this);
        }

        // Step 2 is done if the flag is 1 or a bound phone string is present and non-empty; a null
        // or "" number with flag 0 leaves it clickable.
        if (user.is_complete_bind_mobilephone == 1 ||
                ( user.bind_mobilephone != null && !user.bind_mobilephone.equals("") )) {
            getAQuery().id(R.id.certification_step_2).text("已完成").enabled(false).textColor(getResources().getColor(R.color.black));
            getAQuery().id(R.id.prize_2).visible();
        } else {
            getAQuery().id(R.id.certification_step_2).clicked(this);
        }

        // Step 3 is done if the flag is 1 or the album holds more than two entries: 3 photos pass,
        // 2 do not.
        if (user.is_complete_upload_images == 1 ||
                ( user.album != null && user.album.size() > 2 )) {
            getAQuery().id(R.id.certification_step_3).text("已完成").enabled(false).textColor(getResources().getColor(R.color.black));
            getAQuery().id(R.id.prize_3).visible();
        } else {
            getAQuery().id(R.id.certification_step_3).clicked(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on resume lets the steps reflect edits made in the screens opened from here.
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            refreshUI();
        }
    }

    public void onEventMainThread(User u) {
        if (u == null) return;
        // Events for other users, or with a code other than 1, are ignored so the held user is not
        // overwritten.
        if (u.getCode() == 1 && u.getUserId() == user.getUserId()) {
            user = u;
            refreshUI();
        }
    }

    public void onEventMainThread(FinishMsg msg) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering here stops EventBus from delivering events to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
