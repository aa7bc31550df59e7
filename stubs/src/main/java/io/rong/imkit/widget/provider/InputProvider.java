// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.MessageInputFragment;
import io.rong.imkit.widget.InputView;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider {

    private final RongContext mContext;
    private Conversation mCurrentConversation;

    public InputProvider(RongContext context) {
        mContext = context;
    }

    public RongContext getContext() {
        return mContext;
    }

    public void setCurrentConversation(Conversation conversation) {
        mCurrentConversation = conversation;
    }

    public Conversation getCurrentConversation() {
        return mCurrentConversation;
    }

    /** Called by MessageInputFragment once onCreateView has built the provider's views. */
    public void onAttached(MessageInputFragment fragment, InputView inputView) {
    }

    /** Called when the input fragment's view goes away. */
    public void onDetached() {
    }

    /**
     * The input bar: RongIM.setPrimaryInputProvider sets the one that every conversation view
     * shows.
     */
    public static abstract class MainInputProvider extends InputProvider {

        public MainInputProvider(RongContext context) {
            super(context);
        }

        public abstract Drawable obtainSwitchDrawable(Context context);

        public abstract View onCreateView(LayoutInflater inflater, ViewGroup parent, InputView inputView);

        public abstract void onActive(Context context);

        public abstract void onInactive(Context context);

        public abstract void onSwitch(Context context);
    }
}
