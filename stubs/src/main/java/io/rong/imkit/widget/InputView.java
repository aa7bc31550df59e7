// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.rong.imkit.widget.provider.InputProvider;

/** The input bar (the provider's views) above an extend layout for panels such as emoji. */
public class InputView extends LinearLayout {

    private final FrameLayout mProviderLayout;
    private final FrameLayout mExtendLayout;
    private InputProvider.MainInputProvider mProvider;

    public InputView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mProviderLayout = new FrameLayout(context);
        addView(mProviderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mExtendLayout = new FrameLayout(context);
        mExtendLayout.setVisibility(GONE);
        addView(mExtendLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Builds the provider's views into the input bar. */
    public void setInputProvider(InputProvider.MainInputProvider provider, LayoutInflater inflater) {
        mProvider = provider;
        mProviderLayout.removeAllViews();
        View view = provider.onCreateView(inflater, mProviderLayout, this);
        if (view != null && view.getParent() == null)
            mProviderLayout.addView(view);
    }

    public FrameLayout getExtendLayout() {
        return mExtendLayout;
    }

    public void setExtendLayoutVisibility(int visibility) {
        mExtendLayout.setVisibility(visibility);
    }

    /** The provider takes the input (keyboard); the extend layout closes. */
    public void onProviderActive(Context context) {
        mExtendLayout.setVisibility(GONE);
        if (mProvider != null)
            mProvider.onActive(context);
    }

    /** The provider lets go of the input; the extend layout closes. */
    public void onProviderInactive(Context context) {
        mExtendLayout.setVisibility(GONE);
        if (mProvider != null)
            mProvider.onInactive(context);
    }
}
