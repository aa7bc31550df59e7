// Stand-in for the Sina Weibo share SDK: answers as a device without Weibo installed; not the real SDK.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
