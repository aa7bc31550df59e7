// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * The client of one connected user, or the offline one (no user) while nobody is connected;
 * messages go through the process-wide MessageStore.
 */
public class RongIMClient {
    final String userId;

    RongIMClient(String userId) {
        this.userId = userId;
    }

    /** The conversation with its latest message, or null when it holds none. */
    public Conversation getConversation(Conversation.ConversationType type, String targetId) {
        return MessageStore.conversation(userId, type, targetId);
    }

    public void sendMessage(Message message, String pushContent, String pushData,
                            SendMessageCallback callback, ResultCallback<Message> resultCallback) {
        MessageStore.send(this, message, callback, resultCallback);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, SendMessageCallback callback) {
        MessageStore.send(this, Message.obtain(targetId, type, content), callback, null);
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        MessageStore.setReceiveListener(listener);
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        MessageStore.setStatusListener(listener);
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return MessageStore.current() == this
                ? ConnectionStatusListener.ConnectionStatus.CONNECTED
                : ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    }

    public enum ErrorCode {
        /** The server could not be reached, or this client is no longer connected. */
        RC_NET_UNAVAILABLE,
        UNKNOWN
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public static abstract class SendMessageCallback {
        public abstract void onError(Integer messageId, ErrorCode errorCode);

        public abstract void onSuccess(Integer messageId);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            CONNECTED, DISCONNECTED, NETWORK_UNAVAILABLE
        }
    }
}
