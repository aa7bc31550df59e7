/*
 * Adds nothing to BaseObj; ChatActivity reads its code, where 1 shows a confirmation and 3 opens
 * Yue2Dialog.
 */
package com.obdevio.callwo.EventBusModel;

public class BuyMessageRes extends BaseObj {

}
