package com.obdevio.callwo.EventBusModel;

/**
 * Reply to send_message; VolleyHelper fills in the text and its receiver.
 */
public class MessageResponse extends BaseObj {
    String content;
    String targetId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
