package com.obdevio.callwo.EventBusModel;

import com.obdevio.callwo.model.User;

import java.util.ArrayList;

/**
 * Reply to contact_list; VolleyHelper puts the reply array under "list".
 */
public class Contact extends BaseObj {
    ArrayList<User> list;

    public ArrayList<User> getList() {
        return list;
    }
}
