/*
 * Declares a single method that supplies an IP address as a string.
 */
package com.obdevio.callwo.user;

public interface  GetIpInterface {
public String getIp();
}
