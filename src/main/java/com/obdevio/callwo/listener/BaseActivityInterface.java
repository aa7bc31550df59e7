/*
 * Declares what a screen offers to shared code: its Context, the MainApplication, an AQuery
 * helper, a numeric id, the Navigator and a back action.
 */
package com.obdevio.callwo.listener;

import android.content.Context;

import com.androidquery.AQuery;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Navigator;

public interface BaseActivityInterface {
	public Context getContext();
	public MainApplication getApp();
	public AQuery getAQuery();
	public int getActivityId();
	public Navigator getNavigator();
	public void back();
}
