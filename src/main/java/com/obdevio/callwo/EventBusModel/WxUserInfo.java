package com.obdevio.callwo.EventBusModel;

/**
 * WeChat user info reply; no field of it is read.
 */
public class WxUserInfo extends BaseObj {
}
