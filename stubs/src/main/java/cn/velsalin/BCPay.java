// Stand-in for the payment SDK (Alipay / WeChat Pay): no payment app here, so every request
// answers unpaid; not the real SDK.
package cn.velsalin;

import android.content.Context;

import java.util.Map;

import cn.velsalin.async.BCCallback;
import cn.velsalin.async.BCResult;

public class BCPay {

    private static BCPay instance;

    private BCPay() {
    }

    public static void initWechatPay(Context context, String wechatAppId) {
    }

    public static synchronized BCPay getInstance(Context context) {
        if (instance == null) {
            instance = new BCPay();
        }
        return instance;
    }

    public void reqAliPaymentAsync(String userId, String billNum, String billTitle, String billBody,
                                   String billTotalFee, Map<String, String> optional, BCCallback callback) {
        unpaid(callback, "未安装支付宝，支付未完成");
    }

    public void reqWXPaymentV3Async(String billTitle, String billTotalFee, String billNum, String userId,
                                    Map<String, String> optional, BCCallback callback) {
        unpaid(callback, "未安装微信，支付未完成");
    }

    /** msgInfo is the text the app shows the user. */
    private void unpaid(BCCallback callback, String msgInfo) {
        if (callback != null) {
            callback.done(new BCResult(false, BCResult.RESULT_FAIL, msgInfo));
        }
    }
}
