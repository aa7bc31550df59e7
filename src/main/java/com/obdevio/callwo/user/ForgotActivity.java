/*
 * Runs the password-reset screen: the user enters a mobile number, requests an SMS code, then
 * submits that code with a new password. One click handler serves both the code button and the
 * navigator's finish button, and checks the number first for either. A Handler-driven countdown
 * and the canReget flag together limit code requests to one per countdown. A FinishMsg on the
 * default EventBus closes the screen.
 */
package com.obdevio.callwo.user;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.tools.T;

import de.greenrobot.event.EventBus;

/**
 * 忘记密码
 */
public class ForgotActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Button btn;
    /**
     * Gate for code requests. A request clears it, and only the countdown reaching zero sets it
     * again, whether or not the request succeeded.
     */
    private boolean canReget = true;
    /**
     * Seconds left in the countdown, starting from 30 and reset to 30 when it ends.
     */
    private int recLen = 30;

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // The runnable is posted at once on a request, so the first tick shows 29秒
            // immediately. After 29 more one-second ticks it shows 0秒, and the tick after that
            // restores the label and reopens requests, about 30 seconds in all.
            if (recLen > 0) {
                recLen--;
                btn.setText(recLen + "秒");
                handler.postDelayed(this, 1000);
            } else {
                recLen = 30;
                canReget = true;
                btn.setText("验证码");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEventMainThread gets FinishMsg only
        // while the screen exists.
        EventBus.getDefault().register(this);
        btn = (Button) findViewById(R.id.button_verify);
        // The finish button shares this activity's onClick and reaches its non-verify branch.
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_forgot)).setRightButton("完成", this);
        getAQuery().id(R.id.button_verify).clicked(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_forgot;
    }


    public void onEventMainThread(FinishMsg msg){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        String mobile = getAQuery().id(R.id.user_phone).getText().toString();
        // Checked before either button's action, so an empty or malformed number blocks both
        // sending a code and submitting.
        if(mobile.equalsIgnoreCase("") || !Utility.isCellPhone(mobile)){
            Utility.showToast(this, "请输入正确的手机号", false);
        }else{
            if(id == R.id.button_verify){
                if(canReget) {
                    // Cleared before the request goes out, so taps during the countdown are
                    // ignored.
                    canReget = false;
                    handler.post(runnable);
                    getApi().getSmsCode(mobile, "password", new ApiAjaxCallback<String>(this){

                        @Override
                        public void onResult(String object) {

                        }

                        @Override
                        public void onFail(String object) {
                        }
                    });

                }
            }else{
                String code = getAQuery().id(R.id.verify_code).getText().toString();
                String password = getAQuery().id(R.id.new_password).getText().toString();
                if(code.equalsIgnoreCase("")){
                    Utility.showToast(this, "请输入验证码", false);
                }else if(password.length() < 6 || password.length() > 12){
                    T.showShort(this, "请输入6-12位密码");
                }else{
                    getApi().forgotPassword(mobile, password, code, new ApiAjaxCallback<String>(this) {
                        @Override
                        public void onResult(String object) {
                            T.showShort(ForgotActivity.this, "修改成功");
                            ForgotActivity.this.finish();
                        }

                        @Override
                        public void onFail(String object) {

                        }

                        @Override
                        public void onFinal() {

                        }
                    });
                }
            }
        }

    }
}
