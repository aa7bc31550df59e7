package com.obdevio.callwo.EventBusModel;

import java.io.Serializable;

/**
 * Result code and message shared by the events. 1 means success, so objects built without a code
 * (e.g. a User parsed from an Api reply) count as successful.
 */
public class BaseObj implements Serializable {

    private int code = 1;
    private String message = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
