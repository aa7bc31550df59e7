// Stand-in for the WeChat open SDK: answers as a device without WeChat installed; not the real SDK.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject {
    public String text;
}
