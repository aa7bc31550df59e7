/*
 * Sends the app's HTTP requests through one shared Volley queue and posts every result on the
 * default EventBus, not to a callback. Most calls go through doPost: a public wrapper builds a
 * JSON object with "method" and usually the user token, Base64-encodes it and hands it over.
 * doPost AES-encrypts that payload into a form field, then decrypts and Base64-decodes the
 * response "value", maps the server code to a small client code and deserializes into the caller's
 * class. doGet and getIp skip that layer and parse or wrap the raw body. Subscribers tell success
 * from failure by the code field of the posted object.
 */
package com.obdevio.callwo.NetWork;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.AcceptCallRes;
import com.obdevio.callwo.EventBusModel.AppStartRes;
import com.obdevio.callwo.EventBusModel.BaseObj;
import com.obdevio.callwo.EventBusModel.BuyMessageRes;
import com.obdevio.callwo.EventBusModel.CallResponse;
import com.obdevio.callwo.EventBusModel.Contact;
import com.obdevio.callwo.EventBusModel.DeleteFriendRes;
import com.obdevio.callwo.EventBusModel.EditBeizhuRes;
import com.obdevio.callwo.EventBusModel.FileUploadRes;
import com.obdevio.callwo.EventBusModel.GetGiftsRes;
import com.obdevio.callwo.EventBusModel.GetUsersRes;
import com.obdevio.callwo.EventBusModel.GiftResponse;
import com.obdevio.callwo.EventBusModel.IpRes;
import com.obdevio.callwo.EventBusModel.LoginRes;
import com.obdevio.callwo.EventBusModel.MessageResponse;
import com.obdevio.callwo.EventBusModel.OtherUser;
import com.obdevio.callwo.EventBusModel.RegisterRes;
import com.obdevio.callwo.EventBusModel.RongYunToken;
import com.obdevio.callwo.EventBusModel.SearchResults;
import com.obdevio.callwo.EventBusModel.ThirdPartUserInfo;
import com.obdevio.callwo.EventBusModel.WxToken;
import com.obdevio.callwo.EventBusModel.WxUserInfo;
import com.obdevio.callwo.EventBusModel.ZanRes;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.AES2;
import com.obdevio.callwo.tools.Configuration;
import com.obdevio.callwo.tools.Util;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single lazily created instance with one request queue and one Gson, so every screen
 * shares one queue.
 */
public class VolleyHelper {

    /**
     * Endpoint for every doPost call; the server picks the action from the encrypted "method"
     * field, not from the URL path.
     */
    public static String baseUrl = Configuration.APP_URL + "/client/api";
    private static VolleyHelper instance;
    /**
     * The first context passed to getHelper stays for the life of the instance; the 401 branch of
     * doPost casts it to Activity.
     */
    private Context context;
    private RequestQueue mQueue;
    Gson gson;

    //重连机制，超时时间设置为20s，尝试一次
    private RetryPolicy retryPolicy = new DefaultRetryPolicy(20 * 1000, 1, 1.0f);

    /**
     * Creating the queue here means mQueue is never null when doGet, getIp or doPost call
     * mQueue.add directly.
     */
    public VolleyHelper(Context context) {
        this.context = context;
        gson = new Gson();
        mQueue = getRequestQueue();
    }

    /**
     * Builds the queue from the application context, so the queue does not hold the context passed
     * in.
     */
    public RequestQueue getRequestQueue() {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mQueue;
    }
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
    /**
     * Not synchronized; contexts passed after the first call are ignored because the existing
     * instance is returned.
     */
    public static VolleyHelper getHelper(Context context) {
        if (instance == null) {
            instance = new VolleyHelper(context);
        }
        return instance;
    }



    /**
     * Deserializes the whole raw body into tClass with Gson and posts it; a parse exception or a
     * network error posts the fixed failure object for tClass instead. The OAuth token fetch and
     * the user-info fetch use this path, and the second needs the access token and openid from the
     * first's posted result.
     */
    public void doGet(String urlname, final Class tClass) {



        // Uses MyRequest, so the body is read as UTF-8 whatever charset the response headers
        // declare.
        MyRequest request = new MyRequest(
                Request.Method.GET, urlname,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {

                            Object bo = gson.fromJson(s, tClass);
                            EventBus.getDefault().post(bo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fail(urlname, tClass, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                fail(urlname, tClass, null);
            }
        }
        ) ;
        // The shared policy has a 20 s timeout, one retry and backoff multiplier 1.0; Volley grows
        // the timeout by timeout × multiplier, so the retry waits 20000 + 20000 × 1.0 = 40000 ms.
        request.setRetryPolicy(retryPolicy);
        mQueue.add(request);
    }


    /**
     * Posts an IpRes holding the response body exactly as returned, without JSON parsing; on a
     * network error nothing is posted at all.
     */
    public void getIp() {

        MyRequest request = new MyRequest(
                Request.Method.GET, Configuration.APP_URL + "/Index/get_ip",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            IpRes obj = new IpRes();
                            obj.setIp(s);

                            EventBus.getDefault().post(obj);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }
        );
        request.setRetryPolicy(retryPolicy);
        mQueue.add(request);
    }


    /**
     * 带参数post  params：底层默认包含了user_token和method
     *
     * @param method
     * @param params
     * @param tClass
     */
    public void doPost(final String method, final String params, final Class tClass, final HashMap<String,String> hm) {

        // params must already be Base64 JSON from a wrapper; it is encrypted again in getParams.
        // hm is read only for search_list, modify_remarks, send_gift, send_message and
        // apply_phone, and those branches unbox from it, so callers must pass a filled map for
        // them.
        MyRequest request = new MyRequest(
                Request.Method.POST, baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // A body that is not a JSON object, or that has no integer "code",
                            // throws JSONException and ends in fail.
                            JSONObject job = new JSONObject(s);

                            // Stays empty for mapped codes 1, 2 and 3; only the code-0 branch
                            // fills it.
                            String message = "";
                            // Maps server codes to client codes. Example: 200 becomes 1; 400
                            // becomes 2 only for send_message; 1003 becomes 3 only for
                            // message_auth or send_gift; any other code, such as 400 from
                            // user_find, becomes 0 with the server message or the default text.
                            int code = job.getInt("code");
                            if (code == 200) {
                                code = 1;
                            } else if (code == 400 && method.equals("send_message")) {
                                code = 2;
                            } else if (code == 1003 && (method.equals("message_auth") || method.equals("send_gift"))) {
                                code = 3;
                            } else if (code == 401) {
                                // Opens the login screen and returns without posting anything, so
                                // subscribers waiting for this tClass get no event. If the held
                                // context is not an Activity, the ClassCastException is caught
                                // below and the failure object is posted.
                                Utility.openLogin((Activity) context);
                                return;
                            } else {
                                code = 0;
                                // isNull is true for both an absent key and JSON null, and both
                                // fall back to the default retry text.
                                if (!job.isNull("message")) {
                                    message = job.getString("message");
                                } else {
                                    message = "操作失败，请重试";
                                }

                            }

                            // Gson needs an object, so the decrypted value is always wrapped or
                            // parsed into one JSONObject before the code and message are added.
                            JSONObject value_job = null;
                            // These four methods return a JSON array in "value" rather than an
                            // object.
                            if (method.equals("search_list") || method.equals("contact_list") || method.equals("user_find") || method.equals("gift_list")) {
                                JSONArray value_jar;

                                // A missing or null value gives an empty list, so subscribers
                                // still receive an object with an empty array.
                                if (job.isNull("value")) {

                                    value_jar = new JSONArray();
                                } else {
                                    String encrypted = job.getString("value");
                                    // Reverses the request encoding: AES-decrypt with the same key
                                    // used in getParams, then Base64-decode to get the JSON text.
                                    String decrypted = AES2.AES_Decrypt("tata4k2jcsefa2bb", encrypted);
                                    // new String(byte[]) uses the platform default charset, which
                                    // is UTF-8 on Android.
                                    String json = new String(Base64.decode(decrypted, Base64.DEFAULT));
                                    value_jar = new JSONArray(json);
                                }

                                value_job = new JSONObject();
                                // search_list results go under "users" and the other list methods
                                // under "list", matching the field names the target classes
                                // deserialize.
                                if (method.equals("search_list")) {
                                    value_job.put("users", value_jar);
                                } else {
                                    value_job.put("list", value_jar);
                                }

                            } else {
                                // For object results, a missing value still gives an object, so
                                // only code and message are filled on the result.
                                if (job.isNull("value")) {
                                    value_job = new JSONObject();
                                } else {
                                    String encrypted = job.getString("value");
                                    String decrypted = AES2.AES_Decrypt("tata4k2jcsefa2bb", encrypted);
                                    String json = new String(Base64.decode(decrypted, Base64.DEFAULT));

                                    value_job = new JSONObject(json);

                                }

                            }

                            // Written after decryption, so a "code" or "message" inside the
                            // decrypted value is overwritten by the mapped client values.
                            value_job.put("code", code);
                            value_job.put("message", message);

                            // Fields that tClass does not declare are dropped by Gson; for
                            // friend_info the full JSON is kept below.
                            Object bo = gson.fromJson(value_job.toString(), tClass);
                            if(bo==null){
                                // The fallback needs tClass to have an accessible no-arg
                                // constructor and to extend BaseObj; otherwise the exception is
                                // caught and fail runs.
                                bo = tClass.newInstance();
                                ((BaseObj)bo).setCode(code);
                                ((BaseObj)bo).setMessage(message);
                            }

                            // Copies the request page and key back, so a subscriber can tell which
                            // page and query the results answer; Integer.valueOf throws on a
                            // missing page, which leads to fail.
                            if (method.equals("search_list")) {
                                ((SearchResults) bo).setPage(Integer.valueOf(hm.get("page")));
                                ((SearchResults) bo).setText(hm.get("key"));
                            }
                            // Echoes the edited remark and target user so the UI can update
                            // without another fetch.
                            if(method.equals("modify_remarks")){
                                ((EditBeizhuRes)bo).setContent(hm.get("content"));
                                ((EditBeizhuRes)bo).setUser_id(hm.get("user_id"));
                            }
                            // The server response carries no gift details, so name, url, title and
                            // target come from the map built in sendGift.
                            if(method.equals("send_gift")){
                                ((GiftResponse)bo).setId(Integer.valueOf(hm.get("gift_id")));
                                ((GiftResponse)bo).setName(hm.get("gift_name"));
                                ((GiftResponse)bo).setUrl(hm.get("gift_url"));
                                ((GiftResponse)bo).setTitle(hm.get("gift_title"));
                                ((GiftResponse)bo).setTargetId(hm.get("user_id"));
                            }
                            // content is copied from hm so the posted MessageResponse carries the
                            // text alongside the mapped code.
                            if(method.equals("send_message")){
                                ((MessageResponse)bo).setContent(hm.get("content"));
                                ((MessageResponse)bo).setTargetId(hm.get("user_id"));
                            }
                            // Stores the full JSON, including code and message, as a string next
                            // to the Gson-mapped fields.
                            if(method.equals("friend_info")){
                                ((OtherUser)bo).setValue(value_job.toString());
                            }
                            if(method.equals("apply_phone")){
                                ((CallResponse)bo).setTargetId(hm.get("user_id"));
                            }
                            // Always true at this point, because a null result was replaced by a
                            // new instance above.
                            if(bo!=null)EventBus.getDefault().post(bo);

                            // Upload calls post a second event: after the tClass object (User for
                            // uploadAlbum), a FileUploadRes with the same code and message.
                            if (method.equals("upload_record_android")) {
                                FileUploadRes fur = new FileUploadRes();
                                fur.setCode(code);
                                fur.setMessage(message);
                                EventBus.getDefault().post(fur);
                            }

                        } catch (JSONException e) {
                            // Each handler posts the same fixed failure object for tClass, so
                            // subscribers see code 0 whichever step failed.
                            e.printStackTrace();
                            fail("操作失败，请重试", tClass, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fail("操作失败，请重试", tClass, null);

                        } catch (OutOfMemoryError ex) {
                            // Catches an OutOfMemoryError thrown while decoding or parsing a large
                            // value and reports it as an ordinary failure.
                            fail("操作失败，请重试", tClass, null);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley calls this after its retry has run out or for a non-retryable error.
                fail("操作失败，请重试", tClass, null);
            }
        }
        ) {
            // Volley calls this while building the POST body, so the payload is encrypted and the
            // time is read then, not when doPost was called.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                //加密
                String encryptedParams = AES2.AES_Encrypt("tata4k2jcsefa2bb", params);

                // Only the encrypted payload carries the method and token; the other fields go as
                // plain form values.
                hashMap.put("params", encryptedParams);
                hashMap.put("source", "200");
                String version = getAppVersionName(context);
                hashMap.put("version", version);
                // The same device id is sent as both device_udid and device_token.
                hashMap.put("device_udid", Utility.getDeviceId(context));
                String time = Utility.getCurrentTime();
                hashMap.put("time", time);

                hashMap.put("device_token", Utility.getDeviceId(context));
                return hashMap;
            }
        }
                ;
        request.setRetryPolicy(retryPolicy);
        mQueue.add(request);
    }

    /**
     * Inner class, so each request holds a reference to this helper.
     */
    public class MyRequest extends StringRequest {
        public MyRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        public MyRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        /**
         * Replaces StringRequest's charset handling, which reads the Content-Type header and
         * defaults to ISO-8859-1, with a fixed UTF-8 decode. Every Java platform must support
         * UTF-8, so the catch does not run in practice.
         */
        @Override
        protected Response<String> parseNetworkResponse(
                NetworkResponse response) {
            String parsed;
            try {
                parsed = new String(response.data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                parsed = null;
                e.printStackTrace();
            }
            // Cache headers are still parsed so Volley's cache rules apply to these responses.
            return Response.success(parsed,
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        /**
         * When the error has a body, it becomes the message of a new VolleyError; the new error
         * carries no networkResponse, so status codes are lost past this point.
         */
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            if (volleyError.networkResponse != null
                    && volleyError.networkResponse.data != null) {
                volleyError = new VolleyError(new String(
                        volleyError.networkResponse.data));
            }

            return volleyError;
        }
    }


    /**
     * Never returns null: an empty or null versionName and any lookup exception all give "".
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // Looks up the package by a fixed name instead of context.getPackageName(), so the
            // result depends on that package being installed.
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.obdevio.callwo", 0);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return versionName;
    }

    /**
     * Deserializes a fixed code-0 payload into tClass and posts it, so the failure reaches the
     * subscribers for that result type.
     */
    public void fail(String msg, Class tClass, HashMap<String, String> hm) {
        String minfo = "{\"code\":0, \"message\":操作失败，请重试}";
        // Gson parses leniently here, which lets the unquoted message value be read as a string.
        Object bo = gson.fromJson(minfo, tClass);
        EventBus.getDefault().post(bo);
    }


    /**
     * app信息处理
     */
    public void appStart() {
        // Asks the server for app start data with the stored user token; the result arrives as an
        // AppStartRes event.
        try {
            JSONObject jObject = new JSONObject();

            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "app_handler");

            String json = jObject.toString();
            // NO_WRAP keeps the Base64 on one line, so the string AES-encrypted in getParams has
            // no line breaks.
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);

            doPost("app_handler", params, AppStartRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            // Posts a code-0 object of the expected type, so subscribers are answered even when
            // the request is never sent.
            JsonException(AppStartRes.class);
        }

    }

    /**
     * 相册添加图片
     */
    public void uploadAlbum(ArrayList<HashMap<String, String>> arrayList) {
        // Each map must hold "name" and "value"; each name becomes a payload key, and a later map
        // with the same name overwrites the earlier one.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", Util.getUserToken(context));
            // Entries are added before "method", so an entry named method is overwritten and
            // cannot change the server action.
            for (HashMap<String, String> hm : arrayList) {
                jObject.put(hm.get("name"), hm.get("value"));
            }
            jObject.put("method", "upload_record_android");
            String json = jObject.toString();

            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            // doPost posts both a User object and a FileUploadRes for this method.
            doPost("upload_record_android", params, User.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(User.class);
        }
    }

    /**
     * 上传头像
     */
    public void uploadTouxiang(ArrayList<HashMap<String, String>> arrayList) {
        // Same pattern as uploadAlbum, but only a User object is posted, since the extra
        // FileUploadRes branch matches upload_record_android alone.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", Util.getUserToken(context));
            for (HashMap<String, String> hm : arrayList) {
                jObject.put(hm.get("name"), hm.get("value"));
            }
            jObject.put("method", "upload_avstar_android");
            String json = jObject.toString();

            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);

            doPost("upload_avstar_android", params, User.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(User.class);
        }
    }

    /**
     * 获取微信token
     *
     * @param code
     */
    public void getWxToken(String code) {
        //https://api.weixin.qq.com/sns/oauth2/access_token
        // ?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
        doGet("https://api.weixin.qq.com/sns/oauth2/access_token?" +
                "appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET" +
                "&code=" + code + "&grant_type=authorization_code", WxToken.class);
    }

    /**
     * 获取微信user info
     */
    public void getWxUser(WxToken wxToken) {
        //https://api.weixin.qq.com/sns/userinfo
        // ?access_token=ACCESS_TOKEN&openid=OPENID
        doGet("https://api.weixin.qq.com/sns/userinfo?" +
                "access_token=" + wxToken.getAccess_token() + "&openid=" + wxToken.getOpenid()
                , WxUserInfo.class);
    }

    /**
     * 第三方登录
     *
     * @param type
     * @param data
     */
    public void thirdPartLogin(String type, String data, String ip) {
        // Sends the login type and its data with the caller's ip; no user token is included, since
        // the user is not yet logged in.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("type", type);
            jObject.put("ip", ip);
            jObject.put("data", data);
            jObject.put("method", "third_login");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("third_login", params, ThirdPartUserInfo.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(ThirdPartUserInfo.class);
        }
    }

    /**
     * 相册点赞
     */
    public void zanPhoto(String album_id) {
        // Likes an album entry; the server answer is posted as ZanRes.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("album_id", album_id);
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "album_praise");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("album_praise", params, ZanRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(ZanRes.class);
        }
    }

    /**
     * 附近用户列表
     *
     * @param page
     * @param count
     */
    public void getUsers(String gender, int page, int count) {
        // user_find returns an array, which doPost wraps under "list" before mapping to
        // GetUsersRes.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("gender", gender);
            jObject.put("page", page);
            jObject.put("count", count);
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "user_find");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("user_find", params, GetUsersRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(GetUsersRes.class);
        }
    }

    /**
     * 礼物列表
     */
    public void getGifts() {
        // gift_list also goes through the array branch and lands under "list" in GetGiftsRes.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "gift_list");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("gift_list", params, GetGiftsRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(GetGiftsRes.class);
        }
    }

    /**
     * 接听回绝拨打的电话
     *
     * @param action
     * @param user_id
     */
    public void acceptCall(String action, String user_id) {
        // action is passed through unchanged; its allowed values are set by the server.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("action", action);
            jObject.put("user_id", user_id);
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "accept_phone");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("accept_phone", params, AcceptCallRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(AcceptCallRes.class);
        }
    }

    /**
     * 消息购买
     * @param count_zuanshi
     * @param user_id
     */
    public void buyMessage(String count_zuanshi,String user_id){
        // Server code 1003 on message_auth reaches subscribers as client code 3 in BuyMessageRes.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("count_zuanshi", count_zuanshi);
            jObject.put("user_id", user_id);
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "message_auth");
            String json = jObject.toString();
            String tttt = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("message_auth", tttt, BuyMessageRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(BuyMessageRes.class);
        }

    }
    /**
     *删除好友
     */
    public void deleteFriend(String user_id){
        // Removes the given friend; the server answer is posted as DeleteFriendRes.
        try {
            JSONObject jObject = new JSONObject();

            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("user_id", user_id);
            jObject.put("method", "delete_friend");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("delete_friend", params, DeleteFriendRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(DeleteFriendRes.class);
        }
    }


    /**
     * 登录
     * @param login_id
     * @param password
     * @param ip
     */
    public void login(String login_id,String password,String ip){
        // Sends the credentials inside the encrypted payload with the caller's ip; the result is
        // posted as LoginRes.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("login_id", login_id);
            jObject.put("password", password);
            jObject.put("ip", ip);
            jObject.put("method", "user_login");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("user_login", params, LoginRes.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(LoginRes.class);
        }
    }

    /**
     * 送礼物
     */
    public void sendGift(String user_id,String gift_id,String gift_name,String gift_url,String gift_title){
        // Only user_id and gift_id go to the server; the display fields ride in hm so doPost can
        // copy them onto GiftResponse, and code 1003 becomes 3 there.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_id", user_id);
            jObject.put("gift_id", gift_id);

            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "send_gift");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            // doPost converts gift_id back with Integer.valueOf, so it must be a decimal integer
            // string or the response ends in fail.
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("gift_name",gift_name);
            hm.put("gift_id",gift_id);
            hm.put("gift_url",gift_url);
            hm.put("gift_title",gift_title);
            hm.put("user_id",user_id);
            doPost("send_gift", params, GiftResponse.class, hm);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(GiftResponse.class);
        }
    }

    /**
     * 发送消息
     *
     * @param content
     * @param user_id
     */
    public void sendMessage(String content, String user_id) {
        // The payload holds only the target user and token; content goes in hm and is set on the
        // posted MessageResponse, where server code 400 becomes 2.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_id", user_id);
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "send_message");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("content",content);
            hm.put("user_id",user_id);
            doPost("send_message", params, MessageResponse.class, hm);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(MessageResponse.class);
        }

    }

    /**
     * 申请电话
     *
     * @param user_id
     */
    public void callPhone(String user_id) {
        // user_id is kept in hm so the posted CallResponse names the user the call was requested
        // for.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_id", user_id);
            jObject.put("user_token", Util.getUserToken(context));
            jObject.put("method", "apply_phone");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("user_id",user_id);
            doPost("apply_phone", params, CallResponse.class, hm);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(CallResponse.class);
        }
    }

    /**
     * 获取融云token
     *
     * @param user_token
     */
    public void getRongyunToken(String user_token) {
        // Takes the token as an argument instead of reading the stored one, so it can run before
        // the token is saved.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", user_token);
            jObject.put("method", "rongyun_token");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("rongyun_token", params, RongYunToken.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(RongYunToken.class);
        }
    }

    /**
     * 注册
     *
     * @param nickname
     * @param password
     * @param gender
     */
    public void register(String nickname, String password, String gender, String ip) {
        // No user token is sent; the result is posted as RegisterRes.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("nickname", nickname);
            jObject.put("password", password);
            jObject.put("ip", ip);
            jObject.put("gender", gender);
            jObject.put("method", "user_register");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("user_register", params, RegisterRes.class, null);

        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(RegisterRes.class);
        }

    }

    /**
     * 格式解析出错
     *
     * @param tClass
     */
    public void JsonException(Class tClass) {
        // Posts a code-0 object with a data-format message. If tClass cannot be built
        // reflectively, the stack trace is printed and nothing is posted.
        try {
            // The cast requires tClass to extend BaseObj; any other class throws
            // ClassCastException, which neither catch handles.
            BaseObj bo = (BaseObj) tClass.newInstance();
            bo.setCode(0);
            bo.setMessage("数据格式村务，请重试");
            EventBus.getDefault().post(bo);

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * 用户资料查看
     *
     * @param user_token
     */
    public void getUserInfo(String user_token) {
        // Fetches the profile for the given token and posts it as a User, the same type the upload
        // calls post.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", user_token);
            jObject.put("method", "user_info");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("user_info", params, User.class, null);
        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(User.class);
        }

    }

    /**
     * 好友信息
     *
     * @param user_token
     * @param user_id
     */
    public void getUserInfoById(String user_token, String user_id) {

        // For these two fixed ids the method returns without sending a request or posting an
        // event; a null user_id throws NullPointerException here.
        if(user_id.equals("KEFU1437800126253") || user_id.equals("KEFU1437795732055"))return;

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", user_token);
            jObject.put("user_id", user_id);
            jObject.put("method", "friend_info");

            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);

            // The posted OtherUser also carries the whole response JSON through setValue in
            // doPost.
            doPost("friend_info", params, OtherUser.class, null);

        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(OtherUser.class);
        }

    }

    /**
     * 搜索好友
     *
     * @param user_token
     * @param key
     * @param page
     * @param count
     */
    public void searchUser(String user_token, String key, int page, int count) {

        // page and count go to the server as numbers; the results are posted as SearchResults.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", user_token);
            jObject.put("key", key);
            jObject.put("page", page);
            jObject.put("count", count);
            jObject.put("method", "search_list");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            // page is stored as a string because hm is String to String; doPost parses it back
            // with Integer.valueOf.
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("page", page + "");
            hm.put("key", key);
            // doPost wraps the returned array under "users" and then sets page and key from this
            // map.
            doPost("search_list", params, SearchResults.class, hm);

        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(SearchResults.class);
        }
    }

    /**
     * 获取好友列表
     *
     * @param user_token
     */
    public void getContact(String user_token) {

        // contact_list returns an array, which is wrapped under "list" and mapped to Contact.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", user_token);
            jObject.put("method", "contact_list");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            doPost("contact_list", params, Contact.class, null);

        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(Contact.class);
        }
    }

    /**
     * 编辑备注
     *
     * @param user_token
     * @param content
     * @param user_id
     */
    public void editBeizhu(String user_token, String content, String user_id) {

        // Saves a remark for user_id; content is sent to the server and also kept in hm.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("user_token", user_token);
            jObject.put("content", content);
            jObject.put("user_id", user_id);
            jObject.put("method", "modify_remarks");
            String json = jObject.toString();
            String params = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            // Lets doPost set the new remark and its user on EditBeizhuRes, so subscribers can
            // update their view from the event alone.
            HashMap<String,String> hm = new HashMap<String, String>();
            hm.put("user_id",user_id);
            hm.put("content",content);
            doPost("modify_remarks", params, EditBeizhuRes.class, hm);

        } catch (JSONException e) {
            e.printStackTrace();
            JsonException(Contact.class);
        }

    }
}
