/*
 * Wraps a call request as IM message content. obtain builds one to send, encode turns it into
 * UTF-8 JSON bytes, and the byte[] constructor, also used by CREATOR, rebuilds it from those
 * bytes. Decoding failures are only logged and leave the fields null.
 */
package com.obdevio.callwo.chat.message;

import android.os.Parcel;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import io.rong.imlib.model.MessageContent;

/**
 * A call request sent in a chat; the receiver answers it from CallMessageItemProvider. Encoded as
 * JSON {"content", "targetId"}, which the (byte[]) constructor decodes on the peer's side.
 */
public class CallMessage extends MessageContent {

    private String content;
    private String targetId;

    /**
     * Private, so other code gets instances only through obtain or from bytes.
     */
    private CallMessage() {
    }

    public CallMessage(byte[] data) {
        try {
            JSONObject obj = new JSONObject(new String(data, "UTF-8"));
            // A missing key leaves the field null through the optString fallback.
            content = obj.optString("content", null);
            targetId = obj.optString("targetId", null);
        } catch (JSONException e) {
            Log.e("CallMessage", "decode", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("CallMessage", "decode", e);
        }
    }

    public static CallMessage obtain(String content, String targetId) {
        CallMessage message = new CallMessage();
        message.content = content;
        message.targetId = targetId;
        return message;
    }

    @Override
    public byte[] encode() {
        JSONObject obj = new JSONObject();
        try {
            // A null field is left out of the JSON, because JSONObject.put with a null value
            // removes the key; decoding then gives null again.
            obj.put("content", content);
            obj.put("targetId", targetId);
            return obj.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            Log.e("CallMessage", "encode", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("CallMessage", "encode", e);
        }
        // Reached only after one of the exceptions above has been logged.
        return null;
    }

    public String getContent() {
        return content;
    }

    // MessageContent writes encode() to the parcel.
    public static final Creator<CallMessage> CREATOR = new Creator<CallMessage>() {
        @Override
        public CallMessage createFromParcel(Parcel source) {
            // Reads back the byte array that encode produced.
            return new CallMessage(source.createByteArray());
        }

        @Override
        public CallMessage[] newArray(int size) {
            return new CallMessage[size];
        }
    };
}
