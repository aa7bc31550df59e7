/*
 * Renders GiftMessage items in the chat list with the portrait shown. newView inflates
 * item_chat_msg_gift and caches its three views in a ViewHolder stored as the view's tag, and
 * bindView reads that holder back to fill in the name, the value line and the icon. The
 * conversation-list summary is the gift name, or empty text when the message or its name is null.
 * Clicks and long clicks do nothing.
 */
package com.obdevio.callwo.chat.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obdevio.callwo.R;
import com.obdevio.callwo.chat.message.GiftMessage;
import com.obdevio.callwo.common.MainApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

@ProviderTag(messageContent = GiftMessage.class, centerInHorizontal = false, showPortrait = true)
public class GiftMessageItemProvider extends IContainerItemProvider.MessageProvider<GiftMessage> {
    /**
     * Set by newView as the view's tag so that bindView avoids repeated findViewById; bindView
     * expects the tag to be present.
     */
    class ViewHolder {
        TextView giftName;
        TextView giftTitle;
        ImageView giftIcon;
    }

    @Override
    public Spannable getContentSummary(GiftMessage giftMessage) {
        if(giftMessage==null||giftMessage.getGiftName()==null){
            return new SpannableString("");
        }
        return new SpannableString(giftMessage.getGiftName());
    }

    @Override
    public void onItemClick(View view, final int i, GiftMessage giftMessage, final UIMessage uiMessage) {

    }

    @Override
    public void onItemLongClick(final View view, final int i, GiftMessage giftMessage, final UIMessage uiMessage) {

    }

    @Override
    public void bindView(View v, final int position, GiftMessage content, final UIMessage message) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Sent gifts use red text on chat_bubble_sent, and received gifts use black text on
        // chat_bubble_received.
        if (message.getMessageDirection() == Message.MessageDirection.SEND){
            holder.giftName.setText(content.getGiftName());
            holder.giftName.setTextColor(Color.rgb(255,0,0));
            v.setBackgroundResource(R.drawable.chat_bubble_sent);
        }else{
            holder.giftName.setTextColor(Color.rgb(0,0,0));
            holder.giftName.setText(content.getGiftName());
            v.setBackgroundResource(R.drawable.chat_bubble_received);
        }
        // The value line is a fixed prefix ending in "+" followed by the gift value, e.g. a value
        // of 10 yields the prefix and then "10".
        holder.giftTitle.setText("魅力值 +"+content.getGiftValue());
        new AQuery(v);
        // The icon is loaded asynchronously by URL through the Universal Image Loader singleton
        // with the app-wide display options.
        final ImageLoader mImageLoader = ImageLoader.getInstance();
        mImageLoader.displayImage(content.getGiftIcon(), holder.giftIcon, MainApplication.getInstance().options);
    }

    @Override
    public View newView(final Context context, final ViewGroup viewGroup) {
        // Inflated with a null parent so that the list container attaches it; for this reason the
        // root layout params from the XML are not applied here.
        View view= LayoutInflater.from(context).inflate(R.layout.item_chat_msg_gift, null);
        ViewHolder holder=new ViewHolder();
        holder.giftName=(TextView)view.findViewById(R.id.gift_name);
        holder.giftTitle=(TextView)view.findViewById(R.id.gift_title);
        holder.giftIcon=(ImageView)view.findViewById(R.id.gift_icon);
        view.setTag(holder);
        return view;
    }
}
