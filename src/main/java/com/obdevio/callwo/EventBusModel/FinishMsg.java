/*
 * Empty BaseObj subtype; an open ChatActivity finishes itself on receiving one.
 */
package com.obdevio.callwo.EventBusModel;

public class FinishMsg extends BaseObj{
}
