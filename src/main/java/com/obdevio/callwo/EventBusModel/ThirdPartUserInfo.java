/*
 * Bundles a User profile with two tokens, a user token and a rongyun token, on top of BaseObj.
 * Both tokens start as empty strings and the profile as null, so an unset token reads as "" rather
 * than null.
 */
package com.obdevio.callwo.EventBusModel;

import com.obdevio.callwo.model.User;

public class ThirdPartUserInfo extends BaseObj {
    User user_info;

    String user_token = "";
    String rongyun_token = "";

    public String getRongyun_token() {
        return rongyun_token;
    }

    public void setRongyun_token(String rongyun_token) {
        this.rongyun_token = rongyun_token;
    }

    public User getUser_info() {
        return user_info;
    }

    public void setUser_info(User user_info) {
        this.user_info = user_info;
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }
}
