/*
 * Registration screen fragment. The sign-up button gathers the username, the password and the
 * label of the checked gender radio button, requires all three to be non-empty and the password to
 * be 6 to 12 characters, then flags the host as loading with the register type and calls
 * VolleyHelper.register with the host's IP. The agreement link opens WebViewActivity with a title
 * and a page address.
 */
package com.obdevio.callwo.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.WebViewActivity;
import com.obdevio.callwo.common.BaseFragment;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.user.GetIpInterface;
import com.obdevio.callwo.user.fragment.adapter.OnLoginTypeChangedListener;

public class SignUpFragment extends BaseFragment {
    @Override
    public int getContainer() {
        return R.layout.fragment_signup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getAQuery().id(R.id.sign_button_signup).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = getAQuery().id(R.id.sign_signup_username).getText().toString();
                String password = getAQuery().id(R.id.sign_signup_password).getText().toString();
                RadioGroup rg = (RadioGroup)getAQuery().id(R.id.sign_signup_gender_group).getView();
                // Gender is passed as the checked button's display text, not as a code, so
                // changing those labels changes the value passed to register.
                String gender = getAQuery().id(rg.getCheckedRadioButtonId()).getText().toString();
                if (!username.equalsIgnoreCase("") && !password.equalsIgnoreCase("") && !gender.equalsIgnoreCase("")) {
                    // Both bounds are inclusive: 5 characters fails, 6 and 12 pass, and 13 fails.
                    // The username has no length rule.
                    if (password.length() < 6) {
                        T.showShort(getActivity(), "密码不能少于6位");
                    } else if (password.length() > 12) {
                        T.showShort(getActivity(), "密码不能大于12位");
                    } else {
                        ((OnLoadStateChangeListener) getActivity()).OnLoadStart();
                        ((OnLoginTypeChangedListener) getActivity()).OnLoginTypeChanged("注册");
                        // As in sign-in, the loading state and type label are set before the
                        // request, and the host must implement all three interfaces that are cast
                        // to.
                        VolleyHelper
                                .getHelper(getActivity())
                                .register(username, password, gender, ((GetIpInterface) getActivity()).getIp());
                    }
                } else {
                    Utility.showToast(getContext(), "请输入完整注册信息", false);
                }
            }
        });
        getAQuery().id(R.id.agreement).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), WebViewActivity.class);
                // WebViewActivity receives its parameters as a nested Bundle under "DATA" that
                // holds "TARGET_URL" and "TITLE". These keys must match the ones it reads.
                Bundle data = new Bundle();
                data.putString("TARGET_URL", "http://m.site.example/docs/Privacy.html");
                data.putString("TITLE", "协议和政策");
                i.putExtra("DATA", data);
                startActivity(i);
            }
        });
        return view;
    }
}
