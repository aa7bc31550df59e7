/*
 * Changes the account password. The finish button reads the old password, the new one and its
 * repeat, checks them and sends old and new to the server. The two new entries are compared before
 * any check for empty fields. A FinishMsg on the default EventBus closes the screen.
 */
package com.obdevio.callwo.user;

import android.os.Bundle;
import android.view.View;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;

import de.greenrobot.event.EventBus;

public class ModifyActivity extends BaseFragmentActivity {

    private User user;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
       // The User arrives as a serializable extra under the key user.
       user= (User)this.getIntent().getSerializableExtra("user");
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_modify)).setRightButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = getAQuery().id(R.id.old_password).getText().toString();
                String newPassword = getAQuery().id(R.id.new_password).getText().toString();
                String newPassword2 = getAQuery().id(R.id.new_password2).getText().toString();

                // Mismatch is tested first. A new password abc with an empty repeat shows the
                // mismatch toast. Two empty new fields pass this test and reach the empty check
                // below.
                if(!newPassword.equals(newPassword2)){
                    Utility.showToast(ModifyActivity.this, "两次输入密码不一致", false);
                }else{
                    // No length rule applies here, unlike the reset screen, so any non-empty new
                    // password is sent.
                    if(password.equalsIgnoreCase("") || newPassword.equalsIgnoreCase("") || newPassword2.equalsIgnoreCase("")){
                        Utility.showToast(ModifyActivity.this, "新密码/旧密码不能为空", false);
                    }else{
                        String id = "" + user.user_id;
                        // Only the old and new passwords are sent; the repeat serves only the
                        // local check.
                        getApi().modifyPassword(password,newPassword ,new ApiAjaxCallback<Object>(ModifyActivity.this) {
                            @Override
                            public void onResult(String object) {
                                // Only a change the server accepted closes the screen. A refusal
                                // or network error leaves it open with the callback's message.
                                ModifyActivity.this.finish();
                            }

                            @Override
                            public void onFail(String object) {

                            }
                        });
                    }
                }
            }
        });
    }



    /**
     * Any FinishMsg posted to the default bus closes this screen on the main thread while it is
     * registered, between onCreate and onDestroy.
     */
    public void onEventMainThread(FinishMsg msg){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_modify;
    }
}
