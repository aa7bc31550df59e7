/*
 * Login result pairing a User profile with a token string on top of BaseObj. The token starts as
 * an empty string and the profile as null. toString adds the inherited code and message for
 * logging.
 */
package com.obdevio.callwo.EventBusModel;

import com.obdevio.callwo.model.User;

public class LoginRes  extends BaseObj{
    User user_info;
    String user_token = "";

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public User getUser_info() {
        return user_info;
    }

    public void setUser_info(User user_info) {
        this.user_info = user_info;
    }

    @Override
    public String toString() {
        return "LoginRes{" +
                "user_info=" + user_info +
                ", user_token='" + user_token + '\'' +
                ", code=" + getCode() +
                ", msg='" + getMessage() + '\'' +
                '}';
    }
}
