/*
 * Adds no members to BaseObj, so its class alone identifies it.
 */
package com.obdevio.callwo.EventBusModel;

public class DeleteFriendRes extends BaseObj {
}
