/*
 * Handles each reply from the Api endpoint. When the HTTP status is 200, it reads the body's
 * "code". For "200" it hands the decrypted and Base64-decoded "value" to onResult, it passes
 * "1003" to onFail and stays silent on "1004", and for every other code it toasts the server's
 * "message", also opening login on "401". Any other HTTP status toasts the status message. Both
 * branches end with onFinal and with dismissing the AQuery progress.
 */
package com.obdevio.callwo.common;

import android.app.Activity;
import android.util.Base64;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.obdevio.callwo.listener.BaseActivityInterface;
import com.obdevio.callwo.tools.AES2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiAjaxCallback<T> extends AjaxCallback<JSONObject> {
	private BaseActivityInterface itf;
	private boolean isShow = true;

	public ApiAjaxCallback(BaseActivityInterface itf) {
		this.itf = itf;
	}

	/**
	 * itf stays null here, while every path of callback uses itf.
	 */
	public ApiAjaxCallback() {
		super();
	}

	public ApiAjaxCallback(BaseActivityInterface itf, boolean isShow) {
		this.isShow = isShow;
		this.itf = itf;
	}

	@Override
	public void callback(String url, JSONObject object, AjaxStatus status) {
		if (status.getCode() == 200) {

			try {
				// getString throws if code is missing. The catch below prints the exception, so
				// neither onResult nor onFail runs, but the finally block still does.
				String code = object.getString("code");
				String value = object.optString("value", null);
				if (code.equalsIgnoreCase("200")) {
					// optString gives null for a missing "value" and the text "null" for a JSON
					// null, so both checks are needed.
					if (value !=null && !value.equals("null")) {
						// value is AES-encrypted Base64 text
						value = AES2.AES_Decrypt("YOUR_AES_KEY_16B", value);
						value = new String(Base64.decode(value, Base64.DEFAULT));
						onResult(value);
					}else{
						// A success without a value gives onResult a null, so subclasses must
						// accept null.
						onResult(null);
					}
				} else if (code.equalsIgnoreCase("400")) {
					Utility.showToast(itf.getContext(), object.getString("message"), false);
				} else if (code.equalsIgnoreCase("401")) {
					Utility.showToast(itf.getContext(), object.getString("message"), false);
					Utility.openLogin((Activity) itf.getContext());
				} else if (code.equalsIgnoreCase("1001")) {
					Utility.showToast(itf.getContext(), object.getString("message"), false);
				} else if (code.equalsIgnoreCase("1002")) {
					Utility.showToast(itf.getContext(), object.getString("message"), false);
				} else if (code.equalsIgnoreCase("1003")) {
					onFail(code);
				} else if (code.equalsIgnoreCase("1004")) {
					// no message shown for this code
				} else {
					Utility.showToast(itf.getContext(), object.getString("message"), false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				onFinal();
				itf.getAQuery().dismiss();
			}
		} else {
			Utility.showToast(itf.getContext(), status.getMessage(), false);
			onFinal();
			itf.getAQuery().dismiss();
		}
	}

	public abstract void onResult(String json);

	public abstract void onFail(String code);

	public void onFinal() {
	}
}
