// Stand-in for the WeChat open SDK: answers as a device without WeChat installed; not the real SDK.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

    /** False: WeChat is not installed. */
    boolean registerApp(String appId);

    /** False: there is no WeChat to take the request. */
    boolean sendReq(SendMessageToWX.Req req);
}
