/*
 * Edits the user's signature. The EditText starts with the current value, and the right navigation
 * button sends the whole profile, carrying the new text, through updateProfile. A parsed reply is
 * posted on EventBus as a User, the result is set to RESULT_OK and the screen closes. EventBus
 * registration lasts from onCreate to onDestroy, so a FinishMsg also closes it.
 */
package com.obdevio.callwo.user;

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
import com.obdevio.callwo.model.User;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 编辑用户信息-签名修改
 *
 */
public class SignatureActivity extends BaseFragmentActivity {

	private User user;
	private EditText et;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// The intent must carry a "DATA" bundle holding the User as Serializable "USER".
		user = (User) getIntent().getBundleExtra("DATA").getSerializable("USER");

        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_signature)).setRightButton("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change();
			}
		});
		getAQuery().id(R.id.signature).text(user.basic_info.signature);

		LinearLayout ll = (LinearLayout) findViewById(R.id.et_ll);
		et = (EditText) findViewById(R.id.signature);
		// Touching anywhere in the surrounding layout moves focus to the EditText
		ll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				et.requestFocus();
				return false;
			}
		});
	}

	@Override
	protected int getContainer() {
		return R.layout.activity_signature;
	}

    private void change() {
		// The text is taken as typed; it may be empty.
		String signature = getAQuery().id(R.id.signature).getText().toString();
		user.basic_info.signature = signature;
		getApi().updateProfile(Utility.getUserJSON(user),
				new ApiAjaxCallback<JSONObject>(this) {
					@Override
					public void onResult(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// Subscribers get the user parsed from the server's reply, not the
							// locally edited object.
							User user = User.initiateFromJSONObject(object);
							EventBus.getDefault().post(user);
							setResult(RESULT_OK);
							finish();
						} catch (JSONException e) {
							// A reply that is not JSON leaves the screen open with no result set.
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(String result) {

					}
				});
	}

    public void onEventMainThread(FinishMsg msg) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
