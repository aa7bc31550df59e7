// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.UserInfo;

/** The kit's context, set by RongIM.init; also what the kit's views read their settings from. */
public class RongContext extends ContextWrapper {

    private static RongContext sInstance;

    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "rong-background");
            thread.setDaemon(true);
            return thread;
        }
    });

    private RongContext(Context base) {
        super(base);
    }

    static void init(Context context) {
        Context app = context.getApplicationContext();
        sInstance = new RongContext(app != null ? app : context);
    }

    public static RongContext getInstance() {
        return sInstance;
    }

    public void executorBackground(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    /** The item provider registered for a content class, or null. */
    public IContainerItemProvider.MessageProvider getMessageTemplate(Class<?> contentType) {
        return RongIM.template(contentType);
    }

    /** From the cache that refreshUserInfoCache fills, else from the UserInfoProvider; may be null. */
    public UserInfo getUserInfoFromCache(String userId) {
        RongIM im = RongIM.getInstance();
        return im == null ? null : im.userInfo(userId);
    }

    public RongIM.ConversationBehaviorListener getConversationBehaviorListener() {
        return RongIM.sBehaviorListener;
    }

    public InputProvider.MainInputProvider getPrimaryInputProvider() {
        RongIM im = RongIM.getInstance();
        return im == null ? null : im.mPrimaryInputProvider;
    }
}
