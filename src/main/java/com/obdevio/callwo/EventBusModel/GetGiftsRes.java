package com.obdevio.callwo.EventBusModel;

import java.util.ArrayList;

/**
 * Reply to gift_list; VolleyHelper puts the reply array under "list". Also stored as JSON in the
 * "gift" preference.
 */
public class GetGiftsRes extends BaseObj {
    ArrayList<Gift> list;

    public ArrayList<Gift> getList() {
        return list;
    }
}
