/*
 * Builds and sends every request to one JSON endpoint. Each public method fills a JSONObject with
 * a "method" name and its arguments, and most of them add the stored user token before passing it
 * to request. request uses buildParams to turn the object into a parameter map of device, version
 * and time fields, plus the payload, which is Base64-encoded and then passed through
 * AES2.AES_Encrypt. AQuery sends that map to Configuration.API_URL, and the JSON reply goes to the
 * caller's AjaxCallback. The AQuery and the activity come from the BaseActivityInterface given to
 * the constructor. Any exception while building is printed and swallowed by the public method, so
 * the callback is not invoked in that case.
 */
package com.obdevio.callwo.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.obdevio.callwo.listener.BaseActivityInterface;
import com.obdevio.callwo.tools.AES2;
import com.obdevio.callwo.tools.Configuration;
import com.obdevio.callwo.tools.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	/**
	 * aq sends every request, and context feeds the token lookup, the login screen, the version
	 * name and the device id.
	 */
	private AQuery aq;
	private Activity context;
	@SuppressWarnings("unused")
	private MainApplication app;
	@SuppressWarnings("unused")
	private BaseActivityInterface itf;

	public Api(BaseActivityInterface protocal) {
		aq = protocal.getAQuery();
		// The cast needs getContext to return an Activity, or construction ends in a
		// ClassCastException.
		context = (Activity) protocal.getContext();
		app = protocal.getApp();
		itf = protocal;
	}

	/**
	 * Leaves aq null, and request calls aq.ajax, so only an instance made with the interface
	 * constructor can send requests.
	 */
	public Api() {

	}

	public void getUserInfo(AjaxCallback callback) {
		// If no token is stored, getUserToken opens the login screen, yet the request below is
		// still sent, with an empty token.
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "user_info");
			jo.put("user_token", user_token);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getSmsCode(String mobilephone, String type, AjaxCallback callback) {
		// Sends no user token, so this call works before login and never opens the login screen.
		// getSmsCode, forgotPassword, getUserTag, getInterestTag and getShareContent all behave
		// this way.
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "sms_code");
			jo.put("mobilephone", mobilephone);
			jo.put("type", type);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void forgotPassword(String mobilephone, String new_password, String sms_code, AjaxCallback callback) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "forget_password");
			jo.put("mobilephone", mobilephone);
			jo.put("new_password", new_password);
			jo.put("sms_code", sms_code);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void searchUser(String key, int page, int count, AjaxCallback callback) {
		// page and count are sent exactly as given, with no range check here.
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "search_list");
			jo.put("user_token", user_token);
			jo.put("key", key);
			jo.put("page", page);
			jo.put("count", count);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyCertification(AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "apply_certification");
			jo.put("user_token", user_token);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Adds method and token to the given profile fields and sends them.
	 */
	public void updateProfile(JSONObject jo, AjaxCallback callback) {
		// Writes into the caller's own object. method and user_token replace any keys of those
		// names it already held, and the object keeps them after the call.
		String user_token = getUserToken();
		try {
			jo.put("method", "update_profile");
			jo.put("user_token", user_token);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getUserTag(AjaxCallback callback) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "renwu_tags");
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getInterestTag(AjaxCallback callback) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "xingqu_tags");
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getAccountDetail(AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "account_details");
			jo.put("user_token", user_token);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void modifyPassword(String old_password, String new_password, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "modify_password");
			jo.put("user_token", user_token);
			jo.put("old_password", old_password);
			jo.put("new_password", new_password);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void bindMobilePhone(String mobilephone, String sms_code, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "bind_mobilephone");
			jo.put("user_token", user_token);
			jo.put("mobilephone", mobilephone);
			jo.put("sms_code", sms_code);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getBlackList(AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "black_list");
			jo.put("user_token", user_token);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void feedback(String content, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "feedback");
			jo.put("user_token", user_token);
			jo.put("content", content);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setNoDisturbTime(int answer_time_switch, String answer_time_begin_time, String answer_time_end_time, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			// Shares the update_answer_time method with closeNoDisturbTime, which sends only the
			// switch, without begin and end times.
			jo.put("method", "update_answer_time");
			jo.put("user_token", user_token);
			jo.put("answer_time_switch", answer_time_switch);
			jo.put("answer_time_begin_time", answer_time_begin_time);
			jo.put("answer_time_end_time", answer_time_end_time);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeNoDisturbTime(int answer_time_switch, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "update_answer_time");
			jo.put("user_token", user_token);
			jo.put("answer_time_switch", answer_time_switch);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBlackList(int userid, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "add_blacklist");
			jo.put("user_token", user_token);
			jo.put("user_id", userid);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeBlackList(int userid, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "out_blacklist");
			jo.put("user_token", user_token);
			jo.put("user_id", userid);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getHotUserTag(AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "hotrenwutag_list");
			jo.put("user_token", user_token);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportUser(int profile_uuid, String reason, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "report_user");
			jo.put("user_token", user_token);
			// The server field is user_id, whatever the parameter is called.
			jo.put("user_id", profile_uuid);
			jo.put("reason", reason);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getShareContent(String type, AjaxCallback callback) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "share_content");
			jo.put("type", type);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getUserInfo(int uuid, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			// Unlike the no-argument getUserInfo, this overload asks for friend_info of the given
			// user id.
			jo.put("method", "friend_info");
			jo.put("user_token", user_token);
			jo.put("user_id", uuid);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkPhone(String id, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "check_phone");
			jo.put("user_token", user_token);
			jo.put("tel_id", id);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void recharge(int amount, int zuanshi, String pay_type, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "do_charge");
			jo.put("user_token", user_token);
			jo.put("money", amount);
			jo.put("zuanshi_count", zuanshi);
			jo.put("pay_type", pay_type);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removePhoto(JSONArray albumList, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", "remove_photo");
			jo.put("user_token", user_token);
			// The id list is sent as one JSON text string, not as a nested array, so [3,7] becomes
			// the string "[3,7]".
			jo.put("album_id_list", albumList.toString());
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelCall(String id, AjaxCallback callback) {
		String user_token = getUserToken();
		JSONObject jo = new JSONObject();
		try {
			// Uses the same tel_id field as checkPhone.
			jo.put("method", "cancel_phone");
			jo.put("user_token", user_token);
			jo.put("tel_id", id);
			request(jo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Opens the login screen when no token is stored.
	 */
	private String getUserToken() {
		String user_token = Util.getUserToken(context);
		// Only the empty string opens login, and that empty token is still returned to the caller.
		if (user_token.equalsIgnoreCase("")) {
			Utility.openLogin(context);
		}
		return user_token;
	}

	public static String getVersionName(Context context) {
		// Stays null when the package lookup fails, and buildParams then puts a null version into
		// the map.
		String version = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@SuppressWarnings("unchecked")
	public Map buildParams(JSONObject param) throws JSONException {

		String time = Utility.getCurrentTime();
		Map<String, Object> map = new HashMap<String, Object>();
		// Every request carries the same envelope, and only params differs between methods. time
		// is read fresh for each call.
		map.put("source", "200");
		map.put("version", getVersionName(context));
		map.put("device_udid", Utility.getDeviceId(context));
		map.put("time", time);
		map.put("device_token", "");
		// The payload is Base64-encoded first and encrypted second. ApiAjaxCallback reverses this
		// order on the reply value, decrypting and then Base64-decoding.
		String params = paramEncode(param);
		// ApiAjaxCallback uses the same fixed key for decryption, so both must change together.
		params = AES2.AES_Encrypt("YOUR_AES_KEY_16B", params);
		map.put("params", params);
		return map;
	}

	/*
	 * Base64 of the JSON text, without line breaks.
	 */
	private String paramEncode(JSONObject param) {
		// getBytes encodes with the platform default charset.
		String encode_params = Base64.encodeToString(param.toString().getBytes(), Base64.NO_WRAP);
		return encode_params;
	}

	@SuppressWarnings("unused")
	private String signEncode(JSONObject param) throws JSONException {
		String encode_params = paramEncode(param);
		Log.d("TEST", Utility.MD5(encode_params));
		return Utility.MD5(encode_params);
	}

	@SuppressWarnings("unchecked")
	public void request(JSONObject params, AjaxCallback<JSONObject> ajaxCallback) throws JSONException {

		// A JSONException here propagates to the public method's catch, which prints it, and the
		// callback then never runs.
		Map map = buildParams(params);
		String url = Configuration.API_URL;
		// The reply is parsed as a JSONObject and delivered to ajaxCallback later, and this call
		// does not wait for it.
		aq.ajax(url, map, JSONObject.class, ajaxCallback);
	}
}
