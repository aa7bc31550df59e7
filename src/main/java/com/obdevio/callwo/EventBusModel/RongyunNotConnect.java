/*
 * Empty marker class with no fields and no BaseObj parent.
 */
package com.obdevio.callwo.EventBusModel;

public class RongyunNotConnect {
}
