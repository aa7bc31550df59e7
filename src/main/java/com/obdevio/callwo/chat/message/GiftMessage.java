/*
 * Carries a chat gift as IM message content. obtain builds one to send, encode writes the four
 * fields as UTF-8 JSON, and the byte[] constructor, also used by CREATOR, reads them back. The
 * value travels as a string, so the sender passes it as text and a reader that needs a number has
 * to parse it. Decoding errors are only logged and leave the fields null.
 */
package com.obdevio.callwo.chat.message;

import android.os.Parcel;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import io.rong.imlib.model.MessageContent;

/**
 * A gift sent in a chat: name, icon URL and charm value (as text). Encoded as JSON
 * {"name", "icon", "value", "targetId"}, which the (byte[]) constructor decodes on the peer's side.
 */
public class GiftMessage extends MessageContent {

    private String giftName;
    private String giftIcon;
    private String giftValue;
    private String targetId;

    /**
     * Private, so other code gets instances only through obtain or from bytes.
     */
    private GiftMessage() {
    }

    public GiftMessage(byte[] data) {
        try {
            JSONObject obj = new JSONObject(new String(data, "UTF-8"));
            // The JSON keys differ from the field names (name, icon, value, targetId) and must
            // match the ones encode writes; a missing key gives null.
            giftName = obj.optString("name", null);
            giftIcon = obj.optString("icon", null);
            giftValue = obj.optString("value", null);
            targetId = obj.optString("targetId", null);
        } catch (JSONException e) {
            Log.e("GiftMessage", "decode", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("GiftMessage", "decode", e);
        }
    }

    public static GiftMessage obtain(String name, String icon, String value, String targetId) {
        GiftMessage message = new GiftMessage();
        message.giftName = name;
        message.giftIcon = icon;
        message.giftValue = value;
        message.targetId = targetId;
        return message;
    }

    @Override
    public byte[] encode() {
        JSONObject obj = new JSONObject();
        try {
            // A null field is left out of the JSON, because JSONObject.put with a null value
            // removes the key; the decoder then gives null again.
            obj.put("name", giftName);
            obj.put("icon", giftIcon);
            obj.put("value", giftValue);
            obj.put("targetId", targetId);
            return obj.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            Log.e("GiftMessage", "encode", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("GiftMessage", "encode", e);
        }
        // Reached only after one of the exceptions above has been logged.
        return null;
    }

    public String getGiftName() {
        return giftName;
    }

    public String getGiftIcon() {
        return giftIcon;
    }

    public String getGiftValue() {
        return giftValue;
    }

    // MessageContent writes encode() to the parcel.
    public static final Creator<GiftMessage> CREATOR = new Creator<GiftMessage>() {
        @Override
        public GiftMessage createFromParcel(Parcel source) {
            // Rebuilds the message from the bytes that encode wrote.
            return new GiftMessage(source.createByteArray());
        }

        @Override
        public GiftMessage[] newArray(int size) {
            return new GiftMessage[size];
        }
    };
}
