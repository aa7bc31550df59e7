package com.obdevio.callwo.EventBusModel;

/**
 * Reply to modify_remarks; VolleyHelper fills in the remark and the friend's id it sent.
 */
public class EditBeizhuRes extends BaseObj {
    String content;
    String user_id;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
