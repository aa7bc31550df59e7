/*
 * Callbacks for call-button clicks, cancel and confirm, plus a calling-state query.
 */
package com.obdevio.callwo.chat;

public interface OnCallClickListener {
	void OnClick();
	void OnCancelClick();
	void OnConfirmClick();
	void OnCancel();
	boolean isCalling();
}
