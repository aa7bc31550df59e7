/*
 * Callbacks for gift send and cancel, plus a sending-state query.
 */
package com.obdevio.callwo.chat;

public interface OnGiftSendListener {
	void OnSend();
	void OnCancel();
	boolean isSending();
}
