/*
 * Plain holder pairing a GiftMessage with a url string; its fields are package-visible, exposed
 * through getters and setters with no checks.
 */
package com.obdevio.callwo.chat;

import com.obdevio.callwo.chat.message.GiftMessage;

public class GiftNotify {
    GiftMessage giftMessage;
    String url;
    public GiftMessage getGiftMessage() {
        return giftMessage;
    }
    public void setGiftMessage(GiftMessage giftMessage) {
        this.giftMessage = giftMessage;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
