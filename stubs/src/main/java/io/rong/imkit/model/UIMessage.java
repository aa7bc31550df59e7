// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.model;

import io.rong.imlib.model.Message;

/** A message as one row of the conversation view. */
public class UIMessage {
    private final Message message;

    public UIMessage(Message message) {
        this.message = message;
    }

    public Message.MessageDirection getMessageDirection() {
        return message.getMessageDirection();
    }
}
