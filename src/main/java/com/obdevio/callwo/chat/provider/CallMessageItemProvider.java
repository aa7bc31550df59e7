/*
 * Plugs CallMessage into the IM kit's chat list. newView inflates the item layout and caches its
 * views in a ViewHolder tag, bindView fills that holder for each message, and getContentSummary
 * supplies the conversation-list preview. Sent requests show red text in a sent bubble without
 * buttons, while received ones show black text with buttons that call OnConfirmClick or
 * OnCancelClick on the chat screen. Clicks and long clicks on the item itself do nothing.
 */
package com.obdevio.callwo.chat.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdevio.callwo.R;
import com.obdevio.callwo.chat.OnCallClickListener;
import com.obdevio.callwo.chat.message.CallMessage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

/**
 * Renders CallMessage items. A received request shows accept and refuse buttons, which answer it
 * through the hosting chat screen (ChatActivity implements OnCallClickListener).
 */
@ProviderTag(messageContent = CallMessage.class, centerInHorizontal = false, showPortrait = true)
public class CallMessageItemProvider extends IContainerItemProvider.MessageProvider<CallMessage> {
    /**
     * Holds the views found in newView, so bindView avoids lookups when a row is reused.
     */
    class ViewHolder {
        TextView content;
        LinearLayout buttons;
        Button accept;
        Button refuse;
    }

    @Override
    public Spannable getContentSummary(CallMessage callMessage) {
        // A missing message or missing text gives an empty preview instead of an exception.
        if (callMessage == null || callMessage.getContent() == null) {
            return new SpannableString("");
        }
        return new SpannableString(callMessage.getContent());
    }

    @Override
    public void onItemClick(View view, int i, CallMessage callMessage, UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(View view, int i, CallMessage callMessage, UIMessage uiMessage) {

    }

    @Override
    public void bindView(View v, int position, CallMessage content, UIMessage message) {
        // Relies on newView having stored the holder as the view's tag.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.content.setText(content.getContent());
        // Same bubbles as gift messages; only the receiver can answer.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.content.setTextColor(Color.rgb(255, 0, 0));
            v.setBackgroundResource(R.drawable.chat_bubble_sent);
            holder.buttons.setVisibility(View.GONE);
        } else {
            holder.content.setTextColor(Color.rgb(0, 0, 0));
            v.setBackgroundResource(R.drawable.chat_bubble_received);
            holder.buttons.setVisibility(View.VISIBLE);
        }
        // The view is inflated with the chat screen's context.
        Context context = v.getContext();
        // Any other context hides the buttons and returns early, so listeners are bound only when
        // the screen can answer.
        if (!(context instanceof OnCallClickListener)) {
            holder.buttons.setVisibility(View.GONE);
            return;
        }
        final OnCallClickListener listener = (OnCallClickListener) context;
        // The listeners carry no message data, so the buttons of every received call item trigger
        // the same two calls on the screen.
        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.OnConfirmClick();
            }
        });
        holder.refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.OnCancelClick();
            }
        });
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        // Inflated without a parent, so the layout params on the item layout's root are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_msg_call, null);
        ViewHolder holder = new ViewHolder();
        holder.content = (TextView) view.findViewById(R.id.call_content);
        holder.buttons = (LinearLayout) view.findViewById(R.id.call_buttons);
        holder.accept = (Button) view.findViewById(R.id.call_accept);
        holder.refuse = (Button) view.findViewById(R.id.call_refuse);
        view.setTag(holder);
        return view;
    }
}
