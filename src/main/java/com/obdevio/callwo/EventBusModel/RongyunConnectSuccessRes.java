package com.obdevio.callwo.EventBusModel;

/**
 * Marker event: the IM connection is up.
 */
public class RongyunConnectSuccessRes {
}
