/*
 * Settings screen for the signed-in user passed in the launching intent under "user". Its rows
 * open the profile, blacklist, phone-binding, feedback and about screens, clear the image cache,
 * or log out through a confirmation dialog. A switch toggles a do-not-disturb window. Turning it
 * on opens a bottom sheet of hour and minute wheels, whose confirm stores the times per user in
 * preferences and sends them to the server. Turning it off, or closing or cancelling the sheet,
 * clears the flag and asks the server to close the window. EventBus delivers finish requests and
 * updated User objects while the screen exists.
 */
package com.obdevio.callwo.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.androidquery.callback.BitmapAjaxCallback;
import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.me.setting.AboutActivity;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.me.setting.BlackListActivity;
import com.obdevio.callwo.me.setting.FeedbackActivity;
import com.obdevio.callwo.me.setting.adapter.TimeAdapter;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.ModifyActivity;
import com.obdevio.callwo.user.SignActivity;
import com.obdevio.callwo.widget.switchbutton.SwitchButton;
import com.obdevio.callwo.widget.wheelview.WheelView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;

public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Current user, replaced when a matching User event arrives; its id scopes every
     * do-not-disturb preference key read or written here.
     */
    private User user;
    /**
     * Logout confirmation, built on first use and reused on later taps.
     */
    private AlertDialog dialog;
    /**
     * Turns messages into toasts: what == 1 shows the success text, and any other value shows
     * msg.obj as the message.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers run
        // only while this screen exists.
        EventBus.getDefault().register(this);
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_setting)).setRightButton(false);
        // Must be present, because its user id is read right away below.
        user = (User) getIntent().getSerializableExtra("user");
        switchDisturb = (SwitchButton) getAQuery().id(R.id.switch_disturb).getView();
        // Restores the saved switch state before the listener is attached on the next statement,
        // so checking it here does not open the time dialog. A missing value defaults to "0",
        // which leaves the switch off.
        if (SPUtils.get2(this, "" + user.getUser_id(), "answer_time_switch", "0").equals("1")) {

            switchDisturb.setChecked(true);
        }
        switchDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking opens the time picker, and the flag is written as "1" only once the
                // picker is confirmed. Unchecking stores "0" and asks the server to close the
                // window, and the server reply is ignored. This happens whether the user unchecks
                // the switch or the picker's close and cancel paths call setChecked(false).
                if (isChecked) {
                    showDistrub();
                } else {
                    SPUtils.put2(SettingActivity.this, "" + SettingActivity.this.user.getUser_id(), "answer_time_switch", "0");
                    getApi().closeNoDisturbTime(0, new ApiAjaxCallback(SettingActivity.this) {
                        @Override
                        public void onResult(String str) {
                        }

                        @Override
                        public void onFail(String errmsg) {
                        }
                    });
                }
            }
        });
        // Each row button routes to onClick below.
        getAQuery().id(R.id.button_modify).clicked(this);
        getAQuery().id(R.id.button_blacklist).clicked(this);
        getAQuery().id(R.id.button_bind).clicked(this);
        getAQuery().id(R.id.button_clear_cache).clicked(this);
        getAQuery().id(R.id.button_feedback).clicked(this);
        getAQuery().id(R.id.button_about).clicked(this);
        getAQuery().id(R.id.button_logout).clicked(this);

        // Created without a Looper argument, so it binds to the thread running onCreate, the main
        // thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Utility.showToast(SettingActivity.this, "修改成功", true);
                } else {
                    Utility.showToast(SettingActivity.this, (String)msg.obj, false);
                }
            }
        };

    }

    @Override
    protected int getContainer() {
        return R.layout.activity_setting;
    }

    @Override
    public void onClick(View view) {
        // Stays null for the actions that do not open another screen (cache clearing and logout),
        // which skips the launch at the end.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.button_modify:
                intent = new Intent(this, ModifyActivity.class);
                break;
            case R.id.button_blacklist:
                intent = new Intent(this, BlackListActivity.class);
                break;
            case R.id.button_bind:
                intent = new Intent(this, BindActivity.class);
                break;
            case R.id.button_clear_cache:
                // Clears the AQuery bitmap callback's cache, with nothing shown to confirm it.
                BitmapAjaxCallback.clearCache();
                break;
            case R.id.button_feedback:
                intent = new Intent(this, FeedbackActivity.class);
                break;
            case R.id.button_about:
                intent = new Intent(this, AboutActivity.class);
                break;
            case R.id.button_logout:

                // Built once and kept in the field, so repeated logout taps reuse the same dialog.
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
                    View view_dialog = getLayoutInflater().inflate(R.layout.exitdialog, null);

                    // 设置我们自己定义的布局文件作为弹出框的Content
                    builder.setView(view_dialog);
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout runs in this order. It broadcasts to stop the messaging
                            // service, then logs out and disconnects the RongIM client when it has
                            // an instance. It then broadcasts ExitMain, blanks the stored current
                            // user, starts the sign-in screen with CLEAR_TOP and finishes this
                            // one.
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction("stoprongyunservice");
                            sendBroadcast(intent);
                            if (RongIM.getInstance() != null) {
                                RongIM.getInstance().logout();
                                RongIM.getInstance().disconnect();
                            }

                            Intent exitIntent = new Intent();
                            exitIntent.setAction("ExitMain");
                            sendBroadcast(exitIntent);
                            SPUtils.put(SettingActivity.this, "currentUser", "");
                            Intent signIntent = new Intent(SettingActivity.this, SignActivity.class);
                            signIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(signIntent);
                            finish();
                        }
                    });
                    dialog = builder.create();
                }
                // The buttons only exist after show(), so the recolouring has to follow it; doing
                // it on every show also covers the reused dialog.
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(R.color.dialog_color));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.dialog_color));

                break;
        }
        // Forwards the user twice. It goes as a serializable extra named "user", which
        // BindActivity reads, and inside a bundle under "USER" stored as "DATA", which
        // BlackListActivity reads.
        if (intent != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("USER", user);
            intent.putExtra("user", user);
            intent.putExtra("DATA", bundle);
            SettingActivity.this.startActivity(intent);
        }
    }


    /**
     * Wraps DialogPlus with a fixed confirm header, cancelable and not expanded. The caller
     * supplies content, gravity, adapter and listeners, and null listeners are passed straight
     * through.
     */
    private void showBottomDialog(Holder holder, int gravity, BaseAdapter adapter
            , OnClickListener listener, OnItemClickListener itemClickListener
            , OnDismissListener dismissListener, OnCancelListener cancelListener) {
        DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setHeader(R.layout.edit_confirm_header)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(listener)
                .setOnItemClickListener(itemClickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .setExpanded(false)
                .create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Any FinishMsg posted on the bus closes this screen.
     */
    public void onEventMainThread(FinishMsg e) {
        finish();
    }

    /**
     * Accepts a posted User only when its code is 1 and its id matches the current user, as with
     * the copy BindActivity posts after binding a phone. It then replaces the field and saves it
     * through Util.saveUserInfo.
     */
    public void onEventMainThread(User user) {
        if (user == null) return;
        if (user.getCode() == 1 && user.getUserId() == this.user.getUserId()) {
            this.user = user;
            Gson gson = new Gson();
            gson.toJson(this.user);
            Util.saveUserInfo(SettingActivity.this, this.user);
        }
    }

    /**
     * Seeds the picker with the previously saved start and end hour and minute for this user, or
     * with empty strings when none were saved.
     */
    private void showDistrub() {
        BaseAdapter adapter = new TimeAdapter(SettingActivity.this,
                (String)SPUtils.get2(this, "" + user.getUser_id(), "answer_time_start_hour", ""),
                (String)SPUtils.get2(this, "" + user.getUser_id(), "answer_time_start_minute", ""),
                (String)SPUtils.get2(this, "" + user.getUser_id(), "answer_time_end_hour", ""),
                (String)SPUtils.get2(this, "" + user.getUser_id(), "answer_time_end_minute", ""));
        // The sheet's content is the adapter's first row view wrapped in a holder. The wheels are
        // later looked up in this holder's inflated view, so the same holder must be used when
        // reading them.
        final Holder holder = new ViewHolder(adapter.getView(0, null, null));
        showBottomDialog(holder, Gravity.BOTTOM, adapter,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        int id = view.getId();
                        // Close unchecks the switch, which also runs the unchecked branch above,
                        // then stores "0" again and dismisses the sheet.
                        if (id == R.id.footer_close_button) {
                            switchDisturb.setChecked(false);
                            SPUtils.put2(SettingActivity.this, "" + user.getUser_id(), "answer_time_switch", "0");
                            dialog.dismiss();
                        } else if (id == R.id.footer_confirm_button) {
                            WheelView startHourWheel = (WheelView)holder.getInflatedView().findViewById(R.id.hourPicker1);
                            WheelView endHourWheel = (WheelView)holder.getInflatedView().findViewById(R.id.hourPicker2);
                            WheelView startMinuteWheel = (WheelView)holder.getInflatedView().findViewById(R.id.minutePicker1);
                            WheelView endMinuteWheel = (WheelView)holder.getInflatedView().findViewById(R.id.minutePicker2);
                            SPUtils.put2(SettingActivity.this, "" + user.getUser_id(), "answer_time_switch", "1");
                            final String start = startHourWheel.getCurrentItemValue() + ":" + startMinuteWheel.getCurrentItemValue() + ":00";
                            final String end = endHourWheel.getCurrentItemValue() + ":" + endMinuteWheel.getCurrentItemValue() + ":00";
                            SPUtils.put2(SettingActivity.this, "" + user.getUser_id(), "answer_time_start_hour", startHourWheel.getCurrentItemValue());
                            SPUtils.put2(SettingActivity.this, "" + user.getUser_id(), "answer_time_start_minute", startMinuteWheel.getCurrentItemValue());
                            SPUtils.put2(SettingActivity.this, "" + user.getUser_id(), "answer_time_end_hour", endHourWheel.getCurrentItemValue());
                            SPUtils.put2(SettingActivity.this, "" + user.getUser_id(), "answer_time_end_minute", endMinuteWheel.getCurrentItemValue());
                            getApi().setNoDisturbTime(1, start, end, new ApiAjaxCallback(SettingActivity.this) {
                                @Override
                                public void onResult(String str) {
                                    Message m = new Message();
                                    m.what = 1;
                                    // A message with what 1 makes the handler show the success
                                    // toast.
                                    handler.sendMessage(m);
                                    dialog.dismiss();
                                }
                                @Override
                                public void onFail(String errmsg) {
                                }
                            });
                        }
                    }
                }, null,
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        // Cancelling the sheet unchecks the switch, which runs the unchecked
                        // branch and tells the server to close the window.
                        switchDisturb.setChecked(false);
                    }
                });
    }

    /**
     * Do-not-disturb switch, assigned in onCreate and driven by the picker callbacks.
     */
    SwitchButton switchDisturb;

}
