/*
 * Screen that collects free-text feedback and sends it through the API helper when the title bar's
 * right button is tapped. onCreate registers the activity with the default EventBus, so a
 * FinishMsg posted anywhere closes it. onDestroy removes that registration. A touch anywhere in
 * the text container moves focus to the input field. On a successful API result the activity shows
 * a toast and finishes; on failure nothing happens and the screen stays open.
 */
package com.obdevio.callwo.me.setting;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;

import de.greenrobot.event.EventBus;

public class FeedbackActivity extends BaseFragmentActivity {

    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay paired with the unregister in onDestroy, or the bus keeps a reference to a
        // destroyed activity.
        EventBus.getDefault().register(this);
        getNavigator()
                .setBackspaceOn()
                .setTitle(getString(R.string.title_activity_feedback))
                .setRightButton("完成", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedback();
                    }
                });
        LinearLayout ll = (LinearLayout) findViewById(R.id.et_ll);
        et = (EditText) findViewById(R.id.feedback);
        // The container is larger than the field, so taps on its padding still focus the input.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et.requestFocus();
                // Returning false leaves the touch unconsumed, so normal touch handling still runs
                // after the focus change.
                return false;
            }
        });
    }

    /**
     * EventBus calls this on the main thread for every FinishMsg post, which lets other screens
     * close this one.
     */
    public void onEventMainThread(FinishMsg event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_feedback;
    }

    private void feedback() {
        // The text is read when the button is tapped, and an empty string is sent as it is.
        String feedback = getAQuery().id(R.id.feedback).getText().toString();
        getApi().feedback(feedback, new ApiAjaxCallback(this) {
            @Override
            public void onResult(String object) {
                Utility.showToast(FeedbackActivity.this, "反馈成功", true);
                FeedbackActivity.this.finish();
            }

            @Override
            public void onFail(String object) {

            }
        });
    }
}
