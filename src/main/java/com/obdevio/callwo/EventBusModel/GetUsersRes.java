package com.obdevio.callwo.EventBusModel;

import com.obdevio.callwo.model.User;

import java.util.ArrayList;

/**
 * Reply to user_find; VolleyHelper puts the reply array under "list".
 */
public class GetUsersRes extends BaseObj {
    ArrayList<User> list;

    public ArrayList<User> getList() {
        return list;
    }
}
