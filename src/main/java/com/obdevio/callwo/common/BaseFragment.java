/*
 * Inflates the subclass layout without attaching it and keeps it as the root that the AQuery and
 * Navigator look views up in. Both helpers are built lazily when asked for before onCreateView.
 * The Navigator reaches views only through getAQuery. back and getApp go through the host
 * activity.
 */
package com.obdevio.callwo.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.obdevio.callwo.listener.BaseActivityInterface;

/**
 * Inflates getContainer() and hands subclasses an AQuery and a Navigator rooted at that view, so
 * both work inside the subclass's onCreateView, right after super.onCreateView.
 */
public abstract class BaseFragment extends Fragment implements BaseActivityInterface {

	private View rootView;
	private AQuery aQuery;
	private Navigator navigator;

	public abstract int getContainer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(getContainer(), container, false);
		aQuery = new AQuery(getActivity(), rootView);
		return rootView;
	}

	@Override
	public AQuery getAQuery() {
		if (aQuery == null) {
			// Called before onCreateView, this falls back to an activity-rooted AQuery;
			// onCreateView later replaces it with one rooted at the fragment view.
			aQuery = rootView != null ? new AQuery(getActivity(), rootView) : new AQuery(getActivity());
		}
		return aQuery;
	}

	@Override
	public Navigator getNavigator() {
		if (navigator == null) {
			navigator = new Navigator(this);
		}
		return navigator;
	}

	@Override
	public MainApplication getApp() {
		// Only valid while the fragment is attached, since getActivity() is null otherwise.
		return (MainApplication) getActivity().getApplication();
	}

	@Override
	public int getActivityId() {
		return 0;
	}

	@Override
	public void back() {
		// Back closes the whole host activity rather than popping a fragment; when detached it
		// does nothing.
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}
