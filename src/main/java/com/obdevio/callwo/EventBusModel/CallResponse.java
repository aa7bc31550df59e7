/*
 * Call result carrying a call id, a target id and a friend flag on top of BaseObj. ChatActivity
 * opens a voice chat when code and is_friend are both 1, and otherwise sends a call request
 * message.
 */
package com.obdevio.callwo.EventBusModel;

public class CallResponse extends BaseObj{
    String tel_id;
    String targetId;
    int is_friend;

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public String getTel_id() {
        return tel_id;
    }

    public void setTel_id(String tel_id) {
        this.tel_id = tel_id;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
