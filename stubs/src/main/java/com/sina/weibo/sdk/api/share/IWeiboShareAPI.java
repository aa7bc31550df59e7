// Stand-in for the Sina Weibo share SDK: answers as a device without Weibo installed; not the real SDK.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

    /** False: Weibo is not installed. */
    boolean registerApp();

    /** False: the intent carries no answer from Weibo. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);

    /** False: there is no Weibo to take the request. */
    boolean sendRequest(Activity activity, SendMessageToWeiboRequest request);
}
