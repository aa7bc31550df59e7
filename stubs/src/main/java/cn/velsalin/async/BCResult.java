/*
 * Holds an outcome as a result code, message and success flag, plus string constants for result
 * and failure codes.
 */
package cn.velsalin.async;

public class BCResult {

    //支付相关错误
    public static final String FAIL_INVALID_PARAMS = "FAIL_INVALID_PARAMS";
    public static final String FAIL_PLUGIN_NOT_INSTALLED = "FAIL_PLUGIN_NOT_INSTALLED";
    public static final String FAIL_PLUGIN_NEED_UPGRADE = "FAIL_PLUGIN_NEED_UPGRADE";
    public static final String FAIL_NETWORK_ISSUE = "FAIL_NETWORK_ISSUE";
    public static final String FAIL_UNKNOWN = "FAIL_UNKNOWN";


    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_FAIL = "FAIL";
    public static final String RESULT_CANCEL = "CANCEL";

    private String result;
    private String msgInfo;
    private boolean success;

    public BCResult(boolean success, String msgInfo) {
        this.success = success;
        this.msgInfo = msgInfo;
    }

    public BCResult(String result, String msgInfo) {
        this.result = result;
        this.msgInfo = msgInfo;
    }

    public BCResult(boolean success, String result, String msgInfo) {
        this.success = success;
        this.result = result;
        this.msgInfo = msgInfo;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
