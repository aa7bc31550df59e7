// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK. This class takes
// the IM server's place: one process-wide store of messages and the connected user.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * Messages are kept encoded per (conversation type, sender, receiver). A message reaches its
 * receiver when that user is connected: at once, or when the user connects. Listeners are called
 * on the main thread.
 */
public final class MessageStore {

    private static final String TAG = "MessageStore";
    private static final Object LOCK = new Object();
    private static final List<Record> RECORDS = new ArrayList<>();
    private static final Map<String, Class<? extends MessageContent>> TYPES = new HashMap<>();
    private static final List<Runnable> OBSERVERS = new CopyOnWriteArrayList<>();
    private static int sNextId = 1;

    private static RongIMClient sClient;
    /** The client handed out while nobody is connected: it sends nothing and reads no messages. */
    private static final RongIMClient OFFLINE = new RongIMClient(null);
    private static RongIMClient.OnReceiveMessageListener sReceiveListener;
    private static RongIMClient.ConnectionStatusListener sStatusListener;
    private static RongIM.OnReceiveUnreadCountChangedListener sUnreadListener;

    static {
        TYPES.put(TextMessage.class.getName(), TextMessage.class);
    }

    private static class Record {
        int id;
        Conversation.ConversationType type;
        String sender;
        String receiver;
        String className;
        byte[] data;
        boolean delivered;
        boolean read;
    }

    private MessageStore() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void registerType(Class<? extends MessageContent> type) {
        synchronized (LOCK) {
            TYPES.put(type.getName(), type);
        }
    }

    // ---- connection ----

    public static RongIMClient current() {
        synchronized (LOCK) {
            return sClient;
        }
    }

    /** The connected client, else OFFLINE. */
    public static RongIMClient client() {
        synchronized (LOCK) {
            return sClient != null ? sClient : OFFLINE;
        }
    }

    public static String currentUserId() {
        RongIMClient client = current();
        return client == null ? null : client.userId;
    }

    /** A fresh process: nobody connected and no listeners; the messages stay. */
    public static void reset() {
        synchronized (LOCK) {
            sClient = null;
            sReceiveListener = null;
            sStatusListener = null;
            sUnreadListener = null;
        }
    }

    /** Main thread: makes userId the connected user and tells the status listener. */
    public static void connect(String userId) {
        RongIMClient.ConnectionStatusListener listener;
        synchronized (LOCK) {
            if (sClient == null || !sClient.userId.equals(userId))
                sClient = new RongIMClient(userId);
            listener = sStatusListener;
        }
        if (listener != null)
            listener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        notifyChanged();
    }

    /** Main thread: hands the connected user the messages that waited for them. */
    public static void deliverPending(String userId) {
        List<Record> pending = new ArrayList<>();
        synchronized (LOCK) {
            if (sClient == null || !sClient.userId.equals(userId))
                return;
            for (Record r : RECORDS) {
                if (!r.delivered && r.receiver.equals(userId))
                    pending.add(r);
            }
        }
        // One at a time, so that each unread count told includes the messages before it.
        for (int i = 0; i < pending.size(); i++) {
            Record r = pending.get(i);
            synchronized (LOCK) {
                if (r.delivered)
                    continue;
                r.delivered = true;
            }
            received(r, userId, pending.size() - 1 - i);
        }
        if (!pending.isEmpty())
            notifyChanged();
    }

    public static void disconnect() {
        final RongIMClient.ConnectionStatusListener listener;
        synchronized (LOCK) {
            if (sClient == null)
                return;
            sClient = null;
            listener = sStatusListener;
        }
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
                }
            });
        }
        notifyChanged();
    }

    /** Ends the session without telling anyone and forgets the user's listeners. */
    public static void logout() {
        synchronized (LOCK) {
            sClient = null;
            sReceiveListener = null;
            sStatusListener = null;
            sUnreadListener = null;
        }
        notifyChanged();
    }

    static void setReceiveListener(RongIMClient.OnReceiveMessageListener listener) {
        synchronized (LOCK) {
            sReceiveListener = listener;
        }
    }

    static void setStatusListener(RongIMClient.ConnectionStatusListener listener) {
        synchronized (LOCK) {
            sStatusListener = listener;
        }
    }

    public static void setUnreadListener(RongIM.OnReceiveUnreadCountChangedListener listener) {
        synchronized (LOCK) {
            sUnreadListener = listener;
        }
    }

    // ---- messages ----

    static void send(RongIMClient client, final Message message, final RongIMClient.SendMessageCallback callback,
                     final RongIMClient.ResultCallback<Message> resultCallback) {
        final Record r = new Record();
        synchronized (LOCK) {
            if (sClient != client) {
                r.id = -1;
            } else {
                r.id = sNextId++;
                r.type = message.getConversationType();
                r.sender = client.userId;
                r.receiver = message.getTargetId();
                r.className = message.getContent().getClass().getName();
                r.data = message.getContent().encode();
                if (!TYPES.containsKey(r.className))
                    Log.w(TAG, "message type not registered: " + r.className);
                RECORDS.add(r);
            }
        }
        if (r.id < 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onError(-1, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
                    if (resultCallback != null)
                        resultCallback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
                }
            });
            return;
        }
        message.setSenderUserId(client.userId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onSuccess(r.id);
                if (resultCallback != null)
                    resultCallback.onSuccess(message);
                // The target gets it now if it is the user connected now; otherwise on connect.
                deliverPending(r.receiver);
            }
        });
        notifyChanged();
    }

    private static void received(Record r, String userId, int left) {
        RongIMClient.OnReceiveMessageListener listener;
        RongIM.OnReceiveUnreadCountChangedListener unreadListener;
        synchronized (LOCK) {
            listener = sReceiveListener;
            unreadListener = sUnreadListener;
        }
        Message message = toMessage(r, userId);
        if (listener != null && message != null)
            listener.onReceived(message, left);
        if (unreadListener != null)
            unreadListener.onMessageIncreased(unreadCount(userId));
    }

    private static int unreadCount(String userId) {
        int count = 0;
        synchronized (LOCK) {
            for (Record r : RECORDS) {
                if (r.delivered && !r.read && r.receiver.equals(userId))
                    count++;
            }
        }
        return count;
    }

    /** The messages of one conversation as the user sees them, oldest first. */
    public static List<Message> messages(Conversation.ConversationType type, String userId, String targetId) {
        List<Record> found = new ArrayList<>();
        synchronized (LOCK) {
            for (Record r : RECORDS) {
                if (r.type != type)
                    continue;
                if ((r.sender.equals(userId) && r.receiver.equals(targetId))
                        || (r.delivered && r.sender.equals(targetId) && r.receiver.equals(userId)))
                    found.add(r);
            }
        }
        List<Message> result = new ArrayList<>();
        for (Record r : found) {
            Message message = toMessage(r, userId);
            if (message != null)
                result.add(message);
        }
        return result;
    }

    static Conversation conversation(String userId, Conversation.ConversationType type, String targetId) {
        List<Message> list = messages(type, userId, targetId);
        if (list.isEmpty())
            return null;
        return new Conversation(type, targetId, list.get(list.size() - 1).getContent());
    }

    public static void markRead(Conversation.ConversationType type, String userId, String targetId) {
        synchronized (LOCK) {
            for (Record r : RECORDS) {
                if (r.type == type && r.delivered && r.receiver.equals(userId) && r.sender.equals(targetId))
                    r.read = true;
            }
        }
    }

    private static Message toMessage(Record r, String userId) {
        MessageContent content = decode(r);
        if (content == null)
            return null;
        boolean mine = r.sender.equals(userId);
        Message message = Message.obtain(mine ? r.receiver : r.sender, r.type, content);
        message.setSenderUserId(r.sender);
        message.setMessageDirection(mine ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
        return message;
    }

    private static MessageContent decode(Record r) {
        Class<? extends MessageContent> type;
        synchronized (LOCK) {
            type = TYPES.get(r.className);
        }
        if (type == null)
            return null;
        try {
            return type.getConstructor(byte[].class).newInstance((Object) r.data);
        } catch (Exception e) {
            Log.w(TAG, "cannot decode " + r.className, e);
            return null;
        }
    }

    // ---- views that show messages ----

    public static void addObserver(Runnable observer) {
        OBSERVERS.add(observer);
    }

    public static void removeObserver(Runnable observer) {
        OBSERVERS.remove(observer);
    }

    public static void notifyChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable observer : OBSERVERS)
                    observer.run();
            }
        });
    }
}
