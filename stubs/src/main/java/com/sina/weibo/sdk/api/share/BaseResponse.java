// Stand-in for the Sina Weibo share SDK: answers as a device without Weibo installed; not the real SDK.
package com.sina.weibo.sdk.api.share;

/** Result of a share, errCode one of WBConstants.ErrorCode. */
public class BaseResponse {
    public int errCode;
    public String errMsg;
}
