// Stand-in for the RongCloud IM SDK: in-process replacement, not the real SDK.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.util.AndroidEmoji;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Built-in plain provider for TextMessage: the text in a coloured bubble. */
@ProviderTag(messageContent = TextMessage.class)
public class TextMessageItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        TextView view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        view.setPadding((int) (10 * density), (int) (8 * density), (int) (10 * density), (int) (8 * density));
        view.setMaxWidth((int) (240 * density));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.BLACK);
        return view;
    }

    @Override
    public void bindView(View v, int position, TextMessage content, UIMessage message) {
        TextView view = (TextView) v;
        view.setText(AndroidEmoji.ensure(content.getContent()));
        view.setBackgroundColor(message.getMessageDirection() == Message.MessageDirection.SEND
                ? Color.rgb(0xA0, 0xE7, 0x5A) : Color.WHITE);
    }

    @Override
    public Spannable getContentSummary(TextMessage data) {
        return new SpannableString(data.getContent() == null ? "" : data.getContent());
    }

    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {
    }
}
