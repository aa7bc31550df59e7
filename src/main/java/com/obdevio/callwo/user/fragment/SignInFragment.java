/*
 * Login screen fragment that supplies its layout id through getContainer. A click on the sign-in
 * button reads the username and password, tells the host activity a login is starting, and asks
 * VolleyHelper to log in with the host's IP. The forgot button opens ForgotActivity.
 */
package com.obdevio.callwo.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragment;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.user.ForgotActivity;
import com.obdevio.callwo.user.GetIpInterface;
import com.obdevio.callwo.user.fragment.adapter.OnLoginTypeChangedListener;

public class SignInFragment extends BaseFragment{
    @Override
    public int getContainer() {
        return R.layout.fragment_signin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The host activity must implement OnLoadStateChangeListener, OnLoginTypeChangedListener
        // and GetIpInterface, or the casts in this handler throw ClassCastException.
        getAQuery().id(R.id.sign_button_signin).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = getAQuery().id(R.id.sign_signin_username).getText().toString();
                String password = getAQuery().id(R.id.sign_signin_password).getText().toString();
                // equalsIgnoreCase("") matches only the empty string, so input made only of
                // whitespace passes this check.
                if(!username.equalsIgnoreCase("")&&!password.equalsIgnoreCase("")){
                    ((OnLoadStateChangeListener)getActivity()).OnLoadStart();
                    ((OnLoginTypeChangedListener)getActivity()).OnLoginTypeChanged("登录");
                    // The request result is not handled here. The loading state and login type are
                    // set first, so the host holds them before the call goes out.
                    VolleyHelper
                            .getHelper(getActivity())
                            .login(username, password, ((GetIpInterface)getActivity()).getIp());
                }
                else
                    Utility.showToast(getContext(),"用户名/密码不能为空",false);
            }
        });
        getAQuery().id(R.id.sign_button_forgot).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getContext(),ForgotActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
