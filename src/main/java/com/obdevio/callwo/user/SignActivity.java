/*
 * Runs the account screen: onCreate registers on the event bus, asks the server for the client
 * address and opens the sign-in form. The fragments' loading and login-type callbacks land here.
 * Login and register replies arrive as bus events, and both end in signedIn on success.
 */
package com.obdevio.callwo.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdevio.callwo.EventBusModel.IpRes;
import com.obdevio.callwo.EventBusModel.LoginRes;
import com.obdevio.callwo.EventBusModel.RegisterRes;
import com.obdevio.callwo.MainActivity;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.fragment.OnLoadStateChangeListener;
import com.obdevio.callwo.user.fragment.SignInFragment;
import com.obdevio.callwo.user.fragment.SignUpFragment;
import com.obdevio.callwo.user.fragment.adapter.OnLoginTypeChangedListener;

import de.greenrobot.event.EventBus;

/**
 * Sign-in and sign-up. Hosts SignInFragment or SignUpFragment (the header's right button switches
 * between them) and handles their replies: on success the tokens, "currentUser" and the user are
 * stored the way LoadingActivity reads them, and MainActivity opens.
 */
public class SignActivity extends BaseFragmentActivity implements OnLoadStateChangeListener,
        OnLoginTypeChangedListener, GetIpInterface {

    /**
     * Names the form on screen: "登录" for sign-in, "注册" for sign-up. showSignIn sets it, and
     * OnLoginTypeChanged can overwrite it.
     */
    private String loginType = "登录";
    /**
     * Null until an IpRes event with an address arrives; stored trimmed.
     */
    private String ip;

    @Override
    protected int getContainer() {
        return R.layout.activity_sign;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering must come before getIp, because its reply is posted on the bus and reaches
        // onEventMainThread only while this activity is registered.
        EventBus.getDefault().register(this);
        // The reply arrives as an IpRes event.
        VolleyHelper.getHelper(this).getIp();
        // This screen has no header back button.
        getNavigator().setLeftButton(false);
        showSignIn(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each switch builds a fresh fragment, so text typed in the other form is lost. The right
     * button names the other form and calls back with the opposite flag: on sign-in it says 注册 and
     * opens sign-up.
     */
    private void showSignIn(final boolean signIn) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sign_content, signIn ? new SignInFragment() : new SignUpFragment())
                .commit();
        loginType = signIn ? "登录" : "注册";
        getNavigator()
                .setTitle(loginType)
                .setRightButton(signIn ? "注册" : "登录", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSignIn(!signIn);
                    }
                });
    }

    @Override
    public void OnLoadStart() {
        showPro("请稍候");
    }

    @Override
    public void OnLoadFinish() {
        dismissPro();
    }

    @Override
    public void OnLoginTypeChanged(String type) {
        loginType = type;
    }

    @Override
    public String getLoginType() {
        return loginType;
    }

    /**
     * The address reported by the server, or the device's own until it has answered.
     */
    @Override
    public String getIp() {
        // Until the server answers, or when its reply was empty, the device address is used; a
        // null from it becomes "".
        if (ip != null && !ip.equals("")) {
            return ip;
        }
        String local = Util.getMobileIP();
        return local == null ? "" : local;
    }

    public void onEventMainThread(IpRes event) {
        // A reply without an address keeps the previous value.
        if (event != null && event.getIp() != null) {
            ip = event.getIp().trim();
        }
    }

    public void onEventMainThread(LoginRes res) {
        // The progress dialog closes first, so it also goes away on failure, where the server's
        // message is shown.
        OnLoadFinish();
        // Both checks are needed: BaseObj starts code at 1, so a reply without user_info would
        // otherwise pass.
        if (res.getCode() == 1 && res.getUser_info() != null) {
            signedIn(res.getUser_info(), res.getUser_token());
        } else {
            T.showShort(this, res.getMessage());
        }
    }

    public void onEventMainThread(RegisterRes res) {
        OnLoadFinish();
        if (res.getCode() == 1 && res.getUser_info() != null) {
            signedIn(res.getUser_info(), res.getUser_token());
        } else {
            T.showShort(this, res.getMessage());
        }
    }

    private void signedIn(User user, String token) {
        String userId = user.getUserId() + "";
        // The id is stored as text, e.g. user 42 as "42", under "currentUser" in the app-wide
        // file.
        SPUtils.put(this, "currentUser", userId);
        // The IM token is left empty: RongIMService asks the server for it (rongyun_token) and
        // stores it.
        Util.saveTokens(this, userId, token, "");
        Util.saveUserInfo(this, user);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
        // finish takes this screen off the stack, so back from MainActivity does not return to
        // sign-in.
        finish();
    }
}
