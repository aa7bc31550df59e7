/*
 * Base for plain activities that implement BaseActivityInterface. onCreate sets the layout from
 * getContainer, and the getters create Api, AQuery, MainApplication and Navigator on first use and
 * then reuse them, so each activity holds one of each. Api takes its AQuery, context and app back
 * from this activity. Touches hide the soft keyboard, and Back closes the activity.
 */
package com.obdevio.callwo.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;
import com.obdevio.callwo.listener.BaseActivityInterface;

public abstract class BaseActivity extends Activity implements BaseActivityInterface {

	private Api api = null;
	private AQuery aQuery;
	private MainApplication app = null;
	private Navigator navigator;
	private InputMethodManager imm;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses return their layout resource id, which is read once, here.
		setContentView(getContainer());
		aQuery = new AQuery(this);
		// imm is set only here, and dispatchTouchEvent reads it.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	protected abstract int getContainer();

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public Api getApi() {
		if (null == api) {
			// Created on first use rather than in onCreate, and its constructor reads getAQuery,
			// getContext and getApp from this activity.
			api = new Api(this);
		}
		return api;
	}

	@Override
	public AQuery getAQuery() {
		// Covers calls made before onCreate has set the field.
		if (aQuery == null) {
			aQuery = new AQuery(this);
		}
		return aQuery;
	};

	@Override
	public void back() {
		finish();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public MainApplication getApp() {
		if (app == null) {
			app = (MainApplication) getApplication();
		}
		return app;
	}

	@Override
	public int getActivityId() {
		// The default id is 0, and subclasses that need their own id override this.
		return 0;
	}

	@Override
	public Navigator getNavigator() {
		if (navigator == null) {
			navigator = new Navigator(this);
		}
		return navigator;
	}

	/*
	 * Hides the soft keyboard on every touch-down.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// Hiding the keyboard does not consume the event, so views still receive the touch.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes here; every other key goes on to the default Activity handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
