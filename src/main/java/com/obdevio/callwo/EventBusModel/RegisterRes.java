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

    public String getUser_token() {
        return user_token;
    }
}
