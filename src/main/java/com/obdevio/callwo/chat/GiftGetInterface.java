/*
 * Callback that receives a GiftMessage through OnGiftGet.
 */
package com.obdevio.callwo.chat;

import com.obdevio.callwo.chat.message.GiftMessage;

public interface GiftGetInterface {
    public void OnGiftGet(GiftMessage giftMessage);
}
