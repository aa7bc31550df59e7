/*
 * Carries one rongyun token string on top of BaseObj; it reads as an empty string until set.
 */
package com.obdevio.callwo.EventBusModel;

public class RongYunToken extends BaseObj {

    String rongyun_token = "";

    public String getRongyun_token() {
        return rongyun_token;
    }

    public void setRongyun_token(String rongyun_token) {
        this.rongyun_token = rongyun_token;
    }
}
