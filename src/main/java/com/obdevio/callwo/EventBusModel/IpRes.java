/*
 * Holds one IP string and, unlike its neighbours, does not extend BaseObj.
 */
package com.obdevio.callwo.EventBusModel;

public class IpRes {
    String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
