/*
 * Single no-argument callback invoked to request a refresh.
 */
package com.obdevio.callwo.widget.pulltorefreshlayout;

public interface OnRefreshListener {

	void onRefresh();

}
