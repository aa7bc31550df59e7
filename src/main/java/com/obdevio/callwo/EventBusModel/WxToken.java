/*
 * Two read-only string fields next to BaseObj's code and message; the class has no setters.
 */
package com.obdevio.callwo.EventBusModel;

/**
 * WeChat OAuth access token reply.
 */
public class WxToken extends BaseObj {
    String access_token;
    String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
