// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.message;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.model.MessageContent;

/** Plain text; encoded as {"content": text}. */
public class TextMessage extends MessageContent {
    private String content;

    public TextMessage(byte[] data) {
        try {
            content = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("content");
        } catch (JSONException e) {
            Log.w("TextMessage", "decode", e);
        }
    }

    private TextMessage() {
    }

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    /**
     * This stub writes only the content key, while the SDK's TextMessage also encodes extra data
     * and user info when they are set.
     */
    @Override
    public byte[] encode() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("content", content);
        } catch (JSONException e) {
            Log.w("TextMessage", "encode", e);
        }
        return obj.toString().getBytes(StandardCharsets.UTF_8);
    }
}
