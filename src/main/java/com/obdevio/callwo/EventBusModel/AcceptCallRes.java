/*
 * Adds no members to BaseObj, so only its class sets it apart.
 */
package com.obdevio.callwo.EventBusModel;

public class AcceptCallRes extends BaseObj {

}
