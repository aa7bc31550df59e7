package com.obdevio.callwo.EventBusModel;

import com.obdevio.callwo.model.User;

/**
 * Reply to user_register: same shape as LoginRes.
 */
public class RegisterRes extends BaseObj {
    User user_info;
    String user_token = "";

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
