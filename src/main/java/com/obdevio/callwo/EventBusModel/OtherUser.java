package com.obdevio.callwo.EventBusModel;

/**
 * EventBean to get other user info
 */
public class OtherUser extends BaseObj{

    /**
     * Holds the user as a JSON string, which ChatActivity parses into User with Gson.
     */
    String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
