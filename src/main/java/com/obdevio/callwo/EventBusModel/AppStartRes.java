package com.obdevio.callwo.EventBusModel;

/**
 * Reply to app_handler; only the inherited code and message are read.
 */
public class AppStartRes extends BaseObj {
}
