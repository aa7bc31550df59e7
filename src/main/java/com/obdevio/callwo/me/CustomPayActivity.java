/*
 * Reads the diamond count and price from the launching intent's "DATA" bundle and the User from
 * its "user" extra. When either payment button is tapped, it asks the server for a recharge order,
 * takes order_id from the JSON reply and starts the matching BCPay request. The BCCallback result
 * goes through the handler built in onCreate, so only failure messages are toasted. On success it
 * posts a ChongZhiRes event and refetches user info. The activity registers with EventBus in
 * onCreate and unregisters in onDestroy, and a FinishMsg event closes it.
 */
package com.obdevio.callwo.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.velsalin.BCPay;
import cn.velsalin.async.BCCallback;
import cn.velsalin.async.BCResult;

import com.obdevio.callwo.EventBusModel.ChongZhiRes;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.Util;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the diamond count and price passed in, creates a recharge order on the server, then hands
 * that order to VelsaLin for Alipay or WeChat payment.
 */
public class CustomPayActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Read from the "user" intent extra; onClick reads its user_id, so that extra must be present
     * before either button is tapped.
     */
    private User user;
    /**
     * Both default to 0 when the "DATA" bundle lacks the key; price is in whole yuan, as the "元"
     * label and the WeChat fen conversion below show.
     */
    int diamondCount;
    int price;
    /**
     * A new dialog is made on every tap in onClick and dismissed by whichever of onFail, the JSON
     * catch or the payment callback runs for that request.
     */
    ProgressDialog loadingDialog;
    private CHongzhiSuccessDialog cHongzhiSuccessDialog;
    /**
     * Built in onCreate on the main thread so payment callbacks can post to it; what 1 means
     * success, and any other value shows obj as a toast.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        user = (User) getIntent().getSerializableExtra("user");
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_custom_pay)).setRightButton(false);
        // Registers the WeChat app id with BCPay here, ahead of any reqWXPaymentV3Async call from
        // onClick.
        BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID");
        // getBundleExtra is used without a null check, so the launching intent must carry a "DATA"
        // bundle.
        diamondCount = getIntent().getBundleExtra("DATA").getInt("DIAMOND_COUNT", 0);
        price = getIntent().getBundleExtra("DATA").getInt("PRICE", 0);
        Log.d("TEST", diamondCount + "");
        Log.d("TEST", price + "");
        getAQuery().id(R.id.diamond_num).text(diamondCount + "个钻石");
        getAQuery().id(R.id.recharge_fee).text("￥" + price + "元");
        getAQuery().id(R.id.recharge_alipay).clicked(this);
        getAQuery().id(R.id.recharge_wechat).clicked(this);

        //要写在ui线程中，否则会报：Can't create handler inside thread that has not called Looper.prepare()
        handler = new Handler() {
            public void handleMessage(Message msg) {

                // Success (what 1) shows nothing here; a null obj becomes an empty string before
                // the toast.
                if (msg.what != 1) {
                    Utility.showToast(CustomPayActivity.this, (String) msg.obj == null ? "" : (String) msg.obj, false);
                }
            }

        };
    }


    /**
     * Lets another screen close this one by posting FinishMsg; EventBus delivers it on the main
     * thread.
     */
    public void onEventMainThread(FinishMsg event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_custom_pay;
    }


    /**
     * Any view other than recharge_alipay takes the WeChat branch, and only the two payment
     * buttons are wired to this listener in onCreate. The loading dialog is shown before the
     * server call and stays up until that request's callback dismisses it.
     */
    @Override
    public void onClick(View v) {
        // Kept final so the nested callbacks can use it.
        final int userId = user.user_id;
        int id = v.getId();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("启动第三方支付，请稍后...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        if (id == R.id.recharge_alipay) {
            getApi().recharge(price, diamondCount, "alipay", new ApiAjaxCallback<JSONObject>(this) {
                @Override
                public void onResult(String result) {
                    try {
                        // The server reply must hold an order_id string; if it is missing or the
                        // body is not JSON, the catch below only dismisses the dialog and no
                        // payment starts.
                        String orderId = new JSONObject(result).getString("order_id");
                        BCPay.getInstance(CustomPayActivity.this).reqAliPaymentAsync(userId + "" //userId
                                , orderId + "" //orderId
                                , "充值" + diamondCount + "钻"
                                , "充值" + diamondCount + "钻"
                                , price + "" //支付金额
                                , null //扩展参数(可以null)
                                , new BCCallback() { //支付完成后回调入口

                                    @Override
                                    public void done(final BCResult bcResult) {
//此处关闭loading界面
                                        loadingDialog.dismiss();
                                        // what is 1 on success and 0 otherwise, so the handler
                                        // toasts only the failure message.
                                        handler.sendMessage(handler.obtainMessage(bcResult.isSuccess() ? 1 : 0, bcResult.getMsgInfo()));
                                        // Only success credits diamonds and refreshes user info; a
                                        // failed or cancelled payment closes the dialog and is told.
                                        if (bcResult.isSuccess()) {
                                            EventBus.getDefault().post(new ChongZhiRes(diamondCount));
                                            VolleyHelper.getHelper(CustomPayActivity.this).getUserInfo(Util.getUserToken(CustomPayActivity.this));
                                        }

                                    }

                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFail(String t) {
                    // The order request failed, so the dialog closes and no payment is started.
                    loadingDialog.dismiss();

                }
            });


        } else {
            getApi().recharge(price, diamondCount, "wechat", new ApiAjaxCallback<JSONObject>(this) {
                @Override
                public void onResult(String result) {
                    try {
                        String orderId = new JSONObject(result).getString("order_id");
                        // WeChat takes the amount in fen, so price is multiplied by 100: a price
                        // of 6 yuan is sent as "600", while the Alipay call above sends "6".
                        BCPay.getInstance(CustomPayActivity.this).reqWXPaymentV3Async("充值" + diamondCount + "钻"
                                , price * 100 + "" //支付金额
                                , orderId + "" //orderId
                                , userId + ""
                                , null //扩展参数(可以null)
                                , new BCCallback() { //支付完成后回调入口

                                    @Override
                                    public void done(final BCResult bcResult) {
//此处关闭loading界面
                                        loadingDialog.dismiss();
                                        handler.sendMessage(handler.obtainMessage(bcResult.isSuccess() ? 1 : 0, bcResult.getMsgInfo()));
                                        if (bcResult.isSuccess()) {
                                            EventBus.getDefault().post(new ChongZhiRes(diamondCount));
                                            VolleyHelper.getHelper(CustomPayActivity.this).getUserInfo(Util.getUserToken(CustomPayActivity.this));
                                        }

                                    }

                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFail(String t) {
                    loadingDialog.dismiss();
                }
            });

        }
    }

}
