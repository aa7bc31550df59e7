/*
 * Binds a mobile phone number to the user passed under "user" in the intent. When the user already
 * has one bound, the inputs are hidden and the number is shown with a change link that brings them
 * back. Sending a code starts a 60-second countdown on a Timer whose ticks reach the UI through a
 * Handler. The navigator's done button submits phone and code. On success the screen shows the
 * bound state, posts the updated user on EventBus and then refreshes it from the server.
 */
package com.obdevio.callwo.me.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.Util;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends BaseFragmentActivity {

    /**
     * Replaced by each startCounting call, and cancelled when the countdown reaches zero and in
     * onDestroy.
     */
    protected Timer timer;
    private Handler handler;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        user = (User) getIntent().getSerializableExtra("user");
        getNavigator().setBackspaceOn().setRightButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        }).setTitle(getString(R.string.title_activity_bind));
        // Counts as bound when the completion flag is 1 or a non-empty number is stored, and the
        // done button is removed in that state.
        if(user.is_complete_bind_mobilephone == 1 || (user.bind_mobilephone != null && !user.bind_mobilephone.equals(""))) {

            getAQuery().id(R.id.user_phone).gone();
            getAQuery().id(R.id.bind_verify).gone();
            getAQuery().id(R.id.bind_send_verify).gone();
            getAQuery().id(R.id.bind_hint_tel).visible();
            getAQuery().id(R.id.bind_hint_tel2).visible();
            getAQuery().id(R.id.change_phone).visible();
            getAQuery().id(R.id.bind_hint_tel).text("已绑定手机号:" + user.bind_mobilephone);
            getNavigator().setRightButton(false);
        }



        // Receives the remaining seconds in msg.what. Values 59 down to 1 show the wait text.
        // Zero, or anything outside 1..59, restores the retry text, re-enables the button and
        // stops the timer.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what < 60&&msg.what>0) {
                    getAQuery().id(R.id.bind_send_verify).text
                            (String.format("等待%d秒",msg.what));
                } else {
                    getAQuery().id(R.id.bind_send_verify).text("重新获取");
                    getAQuery().id(R.id.bind_send_verify).getButton().setClickable(true);
                    timer.cancel();
                    timer.purge();
                }
            }

        };


        // An empty field only shows a toast. Otherwise the button is disabled for the countdown,
        // so a second timer cannot be started while one runs. The result of the code request is
        // ignored.
        getAQuery().id(R.id.bind_send_verify).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = getAQuery().id(R.id.user_phone).getText().toString();
                if (!phone.equals("")) {
                    startCounting();
                    getAQuery().id(R.id.bind_send_verify).getButton().setClickable(false);
                    getApi().getSmsCode(phone, "mobile", new ApiAjaxCallback(BindActivity.this) {
                        @Override
                        public void onResult(String str) {

                        }

                        @Override
                        public void onFail(String errmsg) {

                        }
                    });

                } else {
                    com.obdevio.callwo.tools.T.showShort(BindActivity.this, "手机号码不能为空");
                }
            }
        });

        // Returns to input mode and restores the done button, which the bound state removed.
        getAQuery().id(R.id.change_phone).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAQuery().id(R.id.user_phone).visible();
                getAQuery().id(R.id.bind_verify).visible();
                getAQuery().id(R.id.bind_send_verify).visible();
                getAQuery().id(R.id.bind_hint_tel).gone();
                getAQuery().id(R.id.bind_hint_tel2).gone();
                getAQuery().id(R.id.change_phone).gone();
                getNavigator().setRightButton("完成", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bind();
                    }
                });
            }
        });

    }

    public void onEventMainThread(FinishMsg e) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running stops with the screen.
        if (timer != null) {
            timer.cancel();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_bind;
    }

    /**
     * Sends the typed phone and code as they are, leaving the checks to the server; a failure
     * leaves the screen unchanged.
     */
    private void bind() {
        final String phone = getAQuery().id(R.id.user_phone).getText().toString();
        String smsCode = getAQuery().id(R.id.bind_verify).getText().toString();
        getApi().bindMobilePhone(phone, smsCode, new ApiAjaxCallback(BindActivity.this) {
            @Override
            public void onResult(String str) {
                Utility.showToast(BindActivity.this,"绑定成功", true);
                // Updates the local copy first and posts it, so listeners such as the settings
                // screen see the new number before the server refresh below replaces it.
                user.is_complete_bind_mobilephone = 1;
                user.bind_mobilephone = phone;
                EventBus.getDefault().post(user);
                getAQuery().id(R.id.user_phone).gone();
                getAQuery().id(R.id.bind_verify).gone();
                getAQuery().id(R.id.bind_send_verify).gone();
                getAQuery().id(R.id.bind_hint_tel).visible();
                getAQuery().id(R.id.bind_hint_tel2).visible();
                getAQuery().id(R.id.bind_hint_tel).text("已绑定手机号:" + user.bind_mobilephone);
                getAQuery().id(R.id.change_phone).visible();
                getNavigator().setRightButton(false);
                refreshUserInfo();
            }

            @Override
            public void onFail(String errmsg) {

            }
        });
    }

    /**
     * The first tick runs after 1 second and then every second. The counter starts at 60 and is
     * decremented before sending, so messages carry 59, 58, ... 0, about 60 seconds in all.
     */
    protected void startCounting() {
        timer = new Timer();
        timer.schedule(new TimerTask() {

            private int i = 60;

            @Override
            public void run() {
                Message message = new Message();
                i--;
                message.what = i;
                handler.sendMessage(message);
            }
        }, 1000, 1000);
    }



    /**
     * Fetches the full user, replaces the field and posts it. It saves the user and RongYun tokens
     * from the same response along with the user info, then shows the server's number. Malformed
     * JSON is only logged.
     */
    private void refreshUserInfo() {
        getApi().getUserInfo(new ApiAjaxCallback<JSONObject>(this) {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject child = json.getJSONObject("user_info");
                    BindActivity.this.user = User.initiateFromJSONObject(child);
                    EventBus.getDefault().post(BindActivity.this.user);
                    Util.saveTokens(BindActivity.this, BindActivity.this.user.getUserId() + "",
                            json.getString("user_token"), json.getString("rongyun_token"));
                    Util.saveUserInfo(BindActivity.this, BindActivity.this.user);
                    getAQuery().id(R.id.bind_hint_tel).text("已绑定手机号:" + BindActivity.this.user.bind_mobilephone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String errmsg) {

            }
        });
    }

}
