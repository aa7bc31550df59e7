// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.InputView;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;

/** Hosts an InputView with the primary input provider (RongIM.setPrimaryInputProvider). */
public class MessageInputFragment extends Fragment {

    private InputView mInputView;
    private InputProvider.MainInputProvider mProvider;
    private Conversation mConversation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInputView = new InputView(getActivity());
        if (getParentFragment() instanceof ConversationFragment)
            mConversation = ((ConversationFragment) getParentFragment()).getConversation();
        mProvider = RongContext.getInstance() == null ? null : RongContext.getInstance().getPrimaryInputProvider();
        if (mProvider != null) {
            // Set first so that the views built next restore this conversation's draft.
            if (mConversation != null)
                mProvider.setCurrentConversation(mConversation);
            mInputView.setInputProvider(mProvider, inflater);
        }
        return mInputView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mProvider != null) {
            mProvider.onAttached(this, mInputView);
            if (mConversation != null)
                mProvider.setCurrentConversation(mConversation);
        }
    }

    @Override
    public void onDestroyView() {
        if (mProvider != null)
            mProvider.onDetached();
        mProvider = null;
        super.onDestroyView();
    }

    void setConversation(Conversation conversation) {
        mConversation = conversation;
        if (mProvider != null)
            mProvider.setCurrentConversation(conversation);
    }
}
