/*
 * Event object for the send_gift result: BaseObj's code and message plus plain fields that
 * describe the gift and its receiver, each with a getter and a setter.
 */
package com.obdevio.callwo.EventBusModel;

/**
 * Reply to send_gift; VolleyHelper fills in the gift that was sent and its receiver.
 */
public class GiftResponse extends BaseObj {
    int id;
    String name;
    String url;
    String title;
    /**
     * The receiver's id is kept as a string, unlike the int gift id.
     */
    String targetId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
