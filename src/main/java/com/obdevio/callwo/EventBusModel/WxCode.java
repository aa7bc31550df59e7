/*
 * Wraps one code string, set through its only constructor, which replaces the empty default.
 */
package com.obdevio.callwo.EventBusModel;

public class WxCode extends BaseObj {

    private String wxCode = "";

    public WxCode(String wxCode){
        this.wxCode = wxCode;
    }

    public String getWxCode() {
        return wxCode;
    }

    public void setWxCode(String wxCode) {
        this.wxCode = wxCode;
    }
}
