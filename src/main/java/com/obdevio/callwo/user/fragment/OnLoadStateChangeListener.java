/*
 * Host callbacks that fragments call when a load starts and when it finishes.
 */
package com.obdevio.callwo.user.fragment;

public interface OnLoadStateChangeListener {
    void OnLoadStart();
    void OnLoadFinish();
}
