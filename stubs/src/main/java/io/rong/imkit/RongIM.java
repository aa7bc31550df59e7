// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK. connect() resolves
// the token at the app's server stand-in; messages live in io.rong.imlib.MessageStore.
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imlib.MessageStore;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static RongIM sInstance;

    private static final Map<Class<?>, IContainerItemProvider.MessageProvider> TEMPLATES = new HashMap<>();
    static ConversationBehaviorListener sBehaviorListener;

    static {
        registerMessageTemplate(new TextMessageItemProvider());
    }

    private UserInfoProvider mUserInfoProvider;
    private boolean mCacheUserInfo;
    private final Map<String, UserInfo> mUserInfoCache = new HashMap<>();
    private final Set<String> mAsked = new HashSet<>();
    InputProvider.MainInputProvider mPrimaryInputProvider;

    private RongIM() {
    }

    /** Null until init(Context). */
    public static RongIM getInstance() {
        return sInstance;
    }

    /** Like a fresh process: nobody connected, no listeners. Stored messages and drafts stay. */
    public static void init(Context context) {
        RongContext.init(context);
        MessageStore.reset();
        sInstance = new RongIM();
    }

    /**
     * Resolves the token at the server stand-in (GET /rong/resolve?token=) on a background thread:
     * 200 gives the user id, 404 a wrong token. The callback runs on the main thread.
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Handler main = new Handler(Looper.getMainLooper());
                try {
                    URL url = new URL(System.getProperty("callwo.server") + "/rong/resolve?token="
                            + URLEncoder.encode(token, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        StringBuilder body = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null)
                            body.append(line);
                        reader.close();
                        final String userId = body.toString().trim();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageStore.connect(userId);
                                if (callback != null)
                                    callback.onSuccess(userId);
                                MessageStore.deliverPending(userId);
                            }
                        });
                    } else if (code == 404) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onTokenIncorrect();
                            }
                        });
                    } else {
                        postError(main, callback, RongIMClient.ErrorCode.UNKNOWN);
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    postError(main, callback, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
                }
            }
        }, "rong-connect").start();
    }

    private static void postError(Handler main, final RongIMClient.ConnectCallback callback,
                                  final RongIMClient.ErrorCode code) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onError(code);
            }
        });
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        sBehaviorListener = listener;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageStore.registerType(type);
    }

    /** The provider's @ProviderTag names the content class it shows. */
    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null)
            throw new IllegalArgumentException("ProviderTag missing on " + provider.getClass().getName());
        synchronized (TEMPLATES) {
            TEMPLATES.put(tag.messageContent(), provider);
        }
    }

    static IContainerItemProvider.MessageProvider template(Class<?> contentType) {
        synchronized (TEMPLATES) {
            return TEMPLATES.get(contentType);
        }
    }

    public void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        mUserInfoProvider = provider;
        mCacheUserInfo = isCacheUserInfo;
        mAsked.clear();
    }

    public void setMessageAttachedUserInfo(boolean attached) {
        // Sender and receiver read user info from this process's one cache: nothing to attach.
    }

    public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener) {
        MessageStore.setUnreadListener(listener);
    }

    public void setPrimaryInputProvider(InputProvider.MainInputProvider provider) {
        mPrimaryInputProvider = provider;
    }

    /**
     * As the SDK's: a client from init on, connected or not (getCurrentConnectionStatus tells), so
     * listeners can be set before connect (RongIMService does so in onCreate).
     */
    public RongIMClient getRongIMClient() {
        return MessageStore.client();
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        synchronized (mUserInfoCache) {
            mUserInfoCache.put(userInfo.getUserId(), userInfo);
        }
        MessageStore.notifyChanged();
    }

    /** A cached provider answer is asked for once per user; a null answer waits for a refresh. */
    UserInfo userInfo(String userId) {
        synchronized (mUserInfoCache) {
            UserInfo info = mUserInfoCache.get(userId);
            if (info != null || mUserInfoProvider == null)
                return info;
            if (mCacheUserInfo && !mAsked.add(userId))
                return null;
        }
        UserInfo info = mUserInfoProvider.getUserInfo(userId);
        if (info != null && mCacheUserInfo) {
            synchronized (mUserInfoCache) {
                mUserInfoCache.put(userId, info);
            }
        }
        return info;
    }

    public void disconnect() {
        MessageStore.disconnect();
    }

    public void logout() {
        MessageStore.logout();
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface OnReceiveUnreadCountChangedListener {
        void onMessageIncreased(int count);
    }
}
