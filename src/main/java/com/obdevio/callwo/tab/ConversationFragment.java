package com.obdevio.callwo.tab;

/**
 * The conversation view of ChatActivity (declared in activity_chat as R.id.conversation). The
 * IM kit's fragment does the work; ChatActivity hands it the conversation with setUri.
 */
public class ConversationFragment extends io.rong.imkit.fragment.ConversationFragment {
}
