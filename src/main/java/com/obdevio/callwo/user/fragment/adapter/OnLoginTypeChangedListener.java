/*
 * Host contract for setting and reading the current login operation label.
 */
package com.obdevio.callwo.user.fragment.adapter;

public interface OnLoginTypeChangedListener {
    void OnLoginTypeChanged(String type);
    String getLoginType();
}
