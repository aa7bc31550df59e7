/*
 * Sends one blocking multipart POST to VolleyHelper.baseUrl, carrying params passed through
 * AES2.AES_Encrypt, a Utility.MD5 sign and fixed client fields, then turns the JSON reply into
 * events. The reply's code becomes 1 for 200 and 0 otherwise. An optional value field is
 * decrypted, Base64-decoded and parsed into a User. A FileUploadRes and that User are then posted
 * on the default EventBus. Any exception instead goes to fail(), which posts an UploadFileRes with
 * code 0.
 */
package com.obdevio.callwo.tools;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.BaseObj;
import com.obdevio.callwo.EventBusModel.FileUploadRes;
import com.obdevio.callwo.EventBusModel.UploadFileRes;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileTool {
	private static String baseUrl = VolleyHelper.baseUrl;

	public static void uploadFile(Context context,
			ArrayList<HashMap<String, String>> filelist, String params) {
		try {
			String url = baseUrl;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			String currentUser = (String) SPUtils.get(context, "currentUser",
					"");
			long userId;
			if (currentUser != null && !currentUser.equals("")) {
				userId = (Long) SPUtils.get2(context, currentUser, "userId", 0L);
			}

			// sign covers the Base64 text of params, not the encrypted value that is sent: params
			// "a" gives "YQ==", so sign = Utility.MD5("YQ==").
			String paramsValue = Base64.encodeToString(params.getBytes(),
					Base64.NO_WRAP);

			String sign = Utility.MD5(paramsValue);
			String encryptedParams = AES2.AES_Encrypt("AES_KEY_16_BYTES", params);

			multipartEntity.addPart("params", new StringBody(encryptedParams));
			multipartEntity.addPart("sign", new StringBody(sign));
			multipartEntity.addPart("source", new StringBody("200"));
			multipartEntity.addPart("version", new StringBody("1.1.1"));

			String deviceId = "";

			deviceId = Utility.getDeviceId(context);

			multipartEntity.addPart("device_udid", new StringBody(deviceId));
			multipartEntity.addPart("device_token", new StringBody(""));

			String time = Utility.getCurrentTime();

			multipartEntity.addPart("time", new StringBody(time));

			filelist.size();

			httpPost.setEntity(multipartEntity);

			HttpResponse response = null;

			response = httpclient.execute(httpPost);

			// The body is read in full before shutdown, because shutting the connection manager
			// closes the stream it comes from.
			String body = inputStreamToString(response.getEntity()
					.getContent());
			httpclient.getConnectionManager().shutdown();

			JSONObject jsonObject = new JSONObject(body);
			String message = "";
			int code;
			// getString accepts code as a JSON string or number; a non-numeric value throws
			// NumberFormatException, which the generic catch routes to fail().
			code = Integer.valueOf(jsonObject.getString("code"));

			// A 401 with no message, for example, gives code 0 and the fixed fallback message.
			if (code != 200) {
				code = 0;
				if (!jsonObject.isNull("message")) {
					message = jsonObject.getString("message");
				} else {
					message = "操作失败，请重试";
				}

			} else {
				code = 1;
			}

			Gson gson = new Gson();

			JSONObject jsonObject2 = null;
			// value is undone in reverse order: AES2 decrypt, then Base64 decode, then JSON parse;
			// without value an empty object still yields a User.
			if (!jsonObject.isNull("value")) {
				String value_string = jsonObject.getString("value");
				String decrypted = AES2.AES_Decrypt("AES_KEY_16_BYTES",
						value_string);

				String json = null;
				json = new String(Base64.decode(decrypted, Base64.DEFAULT));

				jsonObject2 = new JSONObject(json);
			} else {
				jsonObject2 = new JSONObject();
			}

			BaseObj baseObj = gson.fromJson(jsonObject2.toString(), User.class);

			// Falls back to a blank User through its no-argument constructor so that code and
			// message can be set.
			if (baseObj == null) {
				baseObj = User.class.newInstance();
			}
			baseObj.setCode(code);

			baseObj.setMessage(message);

			FileUploadRes fileUploadRes = new FileUploadRes();
			fileUploadRes.setCode(code);
			fileUploadRes.setMessage(message);
			// Posts the FileUploadRes status first, then the User carrying the same code and
			// message.
			EventBus.getDefault().post(fileUploadRes);

			EventBus.getDefault().post(baseObj);

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

			fail(UploadFileRes.class);

		} catch (ClientProtocolException e) {
			e.printStackTrace();

			fail(UploadFileRes.class);

		} catch (IOException e) {

			e.printStackTrace();
			fail(UploadFileRes.class);

		}

		catch (JSONException e) {

			e.printStackTrace();
			fail(UploadFileRes.class);

		} catch (Exception e) {

			e.printStackTrace();
			fail(UploadFileRes.class);

		}

	}

	/**
	 * Parses a fixed JSON holding code 0 into the given class, so fields named code or msg are
	 * filled and any others keep their defaults.
	 */
	public static void fail(Class mClass) {
		String json = "{\"code\":0, \"msg\":\"操作失败，请重试\"}";

		Gson gson = new Gson();
		Object obj = gson.fromJson(json, mClass);

		EventBus.getDefault().post(obj);

	}

	/**
	 * Lines are joined without separators; JSON tolerates this because its line breaks are only
	 * whitespace. An IOException returns whatever text was read before it.
	 */
	private static String inputStreamToString(InputStream in) {
		String data = "";
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			while ((data = reader.readLine()) != null) {
				builder.append(data);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();

	}
	
	

}
