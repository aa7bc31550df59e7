/*
 * Provides the chat input bar, which has two states: state 0 shows the call bar (ll) and hides the
 * text field, and state 1 shows the text field, with either the send button or the gift icon
 * depending on whether there is text. Clicks on the smile and gift icons inflate an emoji or gift
 * pager into the InputView's extend layout, and curIconStack records which pager is loaded so that
 * a repeat click only toggles its visibility. Text, calls and gifts go out through VolleyHelper
 * after the hosting activity, cast to OnCallClickListener, is notified. The typed text and state
 * are stored as a JSON draft per conversation on detach or switch, and DraftRenderRunnable
 * restores that draft from a background executor by posting back through mHandler.
 */
package com.obdevio.callwo.chat.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.GetGiftsRes;
import com.obdevio.callwo.EventBusModel.Gift;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.chat.GetTargetUser;
import com.obdevio.callwo.chat.OnCallClickListener;
import com.obdevio.callwo.chat.adapter.EmojiPagerAdapter;
import com.obdevio.callwo.chat.adapter.GiftPagerAdapter;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.tools.SPUtils;

import io.rong.database.ConversationDatabase;
import io.rong.database.Draft;
import io.rong.database.DraftDao;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.MessageInputFragment;
import io.rong.imkit.model.Emoji;
import io.rong.imkit.util.AndroidEmoji;
import io.rong.imkit.widget.InputView;
import io.rong.imkit.widget.RCCircleFlowIndicator;
import io.rong.imkit.widget.RCViewFlow;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatTextInputProvider extends InputProvider.MainInputProvider implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, EmojiPagerAdapter.OnEmojiItemClickListener {

    InputView mInputView;
    EditText mEdit;
    Button mButton;
    RCViewFlow mFlow;
    ImageView mSmile;
    LinearLayout ll;
    ImageView mCall;
    ImageView mGift;
    LayoutInflater mInflater;
    FragmentManager mFragmentManager;
    Context mContext;
    Handler mHandler;
    String targetId;
    Activity activity;
    /**
     * Set from the gift list on each send tap and reset to null before the scan, so a stale choice
     * never carries over.
     */
    Gift curGift = null;
    /**
     * 0 before any pager is built, 1 while the emoji pager fills the extend layout, 2 while the
     * gift pager does; checked together with mFlow to decide between toggling and rebuilding.
     */
    int curIconStack = 0;
    /**
     * Filled from the JSON under the "gift" preference key each time the gift pager is built;
     * replaced by an empty list when parsing yields null.
     */
    List<Gift> gifts;
    /**
     * 0 shows the call bar and hides the edit text, 1 shows the edit text; this value is persisted
     * in drafts and restored from them.
     */
    int state = 0;

    public ChatTextInputProvider(RongContext context) {
        super(context);
    }

    /**
     * Flips state between 0 and 1. Going to 1 shows the edit text and picks the send button or the
     * gift icon by whether the text is empty, e.g. text "hi" shows mButton and hides mGift. Going
     * to 0 shows ll, hides the edit text and send button, deselects both icons and tells the
     * InputView that the provider is inactive.
     */
    public void changeState() {
        if (mButton == null || mGift == null || mSmile == null || mInputView == null || mCall == null || mEdit == null)
            return;

        if (state == 0) {
            state = 1;
            mCall.setImageResource(R.drawable.chat_call);
            ll.setVisibility(View.INVISIBLE);
            mEdit.setVisibility(View.VISIBLE);
            if (mEdit.getText().toString().equals("")) {
                mButton.setVisibility(View.GONE);
                mGift.setVisibility(View.VISIBLE);
            } else {
                mButton.setVisibility(View.VISIBLE);
                mGift.setVisibility(View.GONE);
            }
        } else {
            state = 0;
            mCall.setImageResource(R.drawable.rc_ic_keyboard);
            ll.setVisibility(View.VISIBLE);
            mEdit.setVisibility(View.INVISIBLE);
            mButton.setVisibility(View.GONE);
            mGift.setVisibility(View.VISIBLE);
            mSmile.setSelected(false);
            mGift.setSelected(false);
            mInputView.onProviderInactive(getContext());
        }
    }

    @Override
    public void onAttached(final MessageInputFragment fragment, final InputView inputView) {
        super.onAttached(fragment, inputView);
        // The activity is kept as both mContext and activity, and it is later cast to
        // OnCallClickListener in every send and call path.
        mContext=fragment.getActivity();
        mFragmentManager = fragment.getActivity().getSupportFragmentManager();
        // The Handler is bound to the looper of the thread calling onAttached, and
        // DraftRenderRunnable posts its view updates to it.
        mHandler = new Handler();
        activity = fragment.getActivity();
        // targetId comes from the "targetId" query parameter of the activity's intent data and
        // selects the fixed customer-service branches below and in onClick.
        targetId = fragment.getActivity().getIntent().getData().getQueryParameter("targetId");
        GetTargetUser activity = (GetTargetUser) fragment.getActivity();
        // The fixed customer-service target starts in state 1 with the text field visible; this
        // reads mCall and ll, which onCreateView assigns.
        if (targetId.equals("KEFU1437800126253")) {
            state = 1;
            mCall.setImageResource(R.drawable.chat_call);
            ll.setVisibility(View.INVISIBLE);
            mEdit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetached() {
        try {
            // mFlow and mButton are cleared before saving, so DraftRenderRunnable returns early
            // from now on, and a later emoji or gift click rebuilds its pager.
            mFlow = null;
            mButton = null;

            if (RongContext.getInstance() != null && getCurrentConversation() != null) {
                // Unlike onSwitch, this saves even when the text is empty, storing "" so that the
                // state alone survives.
                String edittext = "";
                JSONObject obj = new JSONObject();

                if (mEdit != null && !TextUtils.isEmpty(mEdit.getText()))
                    edittext = mEdit.getText().toString();

                obj.put("edittext", edittext);
                obj.put("state", state);

                // The draft is written on the background executor in the same JSON shape that
                // DraftRenderRunnable parses, e.g. {"edittext":"hi","state":1}.
                RongContext.getInstance().executorBackground(new SaveDraftRunnable(getCurrentConversation(), obj.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onDetached();
    }

    @Override
    public Drawable obtainSwitchDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rc_ic_keyboard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, InputView inputView) {

        mInflater = inflater;
        // Inflates chat_input_txt_provider into parent and registers this provider as the listener
        // on every control; onClick then finds the source by comparing the view with these fields.
        View rootView = inflater.inflate(R.layout.chat_input_txt_provider, parent);

        mEdit = (EditText) rootView.findViewById(android.R.id.edit);
        mSmile = (ImageView) rootView.findViewById(android.R.id.icon);
        mGift = (ImageView) rootView.findViewById(android.R.id.icon1);
        mCall = (ImageView) rootView.findViewById(android.R.id.icon2);
        ll = (LinearLayout) rootView.findViewById(R.id.call_ll);
        ll.setOnClickListener(this);
        mButton = (Button) rootView.findViewById(android.R.id.button1);

        mEdit.addTextChangedListener(this);
        mEdit.setOnFocusChangeListener(this);
        mSmile.setOnClickListener(this);
        mGift.setOnClickListener(this);
        mCall.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mInputView = inputView;
        mButton.setOnClickListener(this);

        // Queued only after every field is assigned, because DraftRenderRunnable returns early
        // when any view it uses is null.
        RongContext.getInstance().executorBackground(new DraftRenderRunnable(getCurrentConversation()));
        return rootView;
    }

    @Override
    public void setCurrentConversation(Conversation conversation) {
        super.setCurrentConversation(conversation);

        // A conversation change restores that conversation's draft; if the views are not created
        // yet, the runnable checks them and does nothing.
        RongContext.getInstance().executorBackground(new DraftRenderRunnable(conversation));
    }

    @Override
    public void onClick(View v) {

        // Nothing reacts until onCreateView has assigned all these views.
        if (mSmile == null || mCall == null || mEdit == null || mGift == null || mInputView == null || ll == null)
            return;

        if (mSmile.equals(v)) {
            // Choosing emoji always forces state 1, so the text field is visible to receive the
            // inserted characters.
            state = 1;
            mCall.setImageResource(R.drawable.chat_call);
            ll.setVisibility(View.INVISIBLE);
            mEdit.setVisibility(View.VISIBLE);
            mGift.setSelected(false);
            // The loaded pager is reused only when it is the emoji one (curIconStack 1); after the
            // gift pager or none, the extend layout is rebuilt below.
            if (mFlow != null && curIconStack == 1) {
                // A gone extend layout is reopened and a visible one is closed through
                // onProviderInactive, so repeated taps toggle it.
                if (mInputView.getExtendLayout().getVisibility() == View.GONE) {

                    mSmile.setSelected(true);
                    mInputView.onProviderInactive(getContext());
                    mInputView.setExtendLayoutVisibility(View.VISIBLE);
                } else {
                    mSmile.setSelected(false);
                    mInputView.onProviderInactive(getContext());
                }
            } else {

                mSmile.setSelected(true);
                // Existing children such as the gift pager are removed first, so only one pager
                // occupies the extend layout.
                mInputView.getExtendLayout().removeAllViews();
                View view = mInflater.inflate(R.layout.rc_wi_ext_pager, mInputView.getExtendLayout());
                mFlow = ((RCViewFlow) view.findViewById(R.id.rc_flow));
                RCCircleFlowIndicator indic = (RCCircleFlowIndicator) view.findViewById(R.id.rc_indicator);
                mFlow.setFlowIndicator(indic);

                EmojiPagerAdapter adapter = new EmojiPagerAdapter(mContext, mInputView.getExtendLayout(), AndroidEmoji.getEmojiList(), mFragmentManager);
                adapter.setEmojiItemClickListener(this);

                mFlow.setAdapter(adapter);

                mInputView.onProviderInactive(getContext());
                mInputView.setExtendLayoutVisibility(View.VISIBLE);

            }
            curIconStack = 1;
        } else if (mGift.equals(v)) {

            mSmile.setSelected(false);
            // The fixed customer-service target gets no gift pager; the tap only deselects the
            // smile icon.
            if (!targetId.equals("KEFU1437800126253")) {

                // Same toggle as the emoji branch, keyed on curIconStack 2.
                if (mFlow != null && curIconStack == 2) {
                    if (mInputView.getExtendLayout().getVisibility() == View.GONE) {

                        Log.d("TEST", "STATE 2");

                        mGift.setSelected(true);
                        mInputView.onProviderInactive(getContext());
                        mInputView.setExtendLayoutVisibility(View.VISIBLE);
                    } else {
                        Log.d("TEST", "STATE 3");
                        mGift.setSelected(false);
                        mInputView.onProviderInactive(getContext());
                    }
                } else {

                    Log.d("TEST", "STATE 1");

                    mInputView.getExtendLayout().removeAllViews();
                    View view = mInflater.inflate(R.layout.chat_gift_pager, mInputView.getExtendLayout());
                    mFlow = ((RCViewFlow) view.findViewById(R.id.rc_flow));
                    mGift.setSelected(true);
                    RCCircleFlowIndicator indic = (RCCircleFlowIndicator) view.findViewById(R.id.rc_indicator);
                    mFlow.setFlowIndicator(indic);

                    // An empty preference leaves gifts as it was from an earlier build, and a null
                    // result becomes an empty list, so both the adapter and the send loop get a
                    // non-null list.
                    String gift = (String) SPUtils.get(activity, "gift", "");

                    if (!gift.equals("")) {
                        Gson gson = new Gson();
                        GetGiftsRes res = gson.fromJson(gift, GetGiftsRes.class);
                        gifts = res.getList();
                    }
                    if (gifts == null) {
                        gifts = new ArrayList<>();
                    }

                    GiftPagerAdapter adapter = new GiftPagerAdapter(mContext, mInputView.getExtendLayout(), gifts, mFragmentManager);

                    Button send = (Button) view.findViewById(R.id.send_gift);
                    send.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            OnCallClickListener lis = (OnCallClickListener) activity;
                            // Nothing is sent while the hosting activity reports a call in
                            // progress.
                            if (lis.isCalling()) return;

                            // If several gifts are selected, the last selected one in list order
                            // becomes curGift; with none selected it stays null.
                            curGift = null;
                            for (Gift gift : gifts) {
                                if(gift.isSelected()){
                                    curGift=gift;
                                }
                            }

                            // The activity is notified through OnClick before the gift request,
                            // and the id and value are passed as strings; with nothing selected, a
                            // toast is shown instead.
                            if (curGift != null) {
                                GetTargetUser activity = (GetTargetUser) ChatTextInputProvider.this.activity;
                                lis.OnClick();
                                VolleyHelper.getHelper(mContext).sendGift(targetId, curGift.getGift_id() + "", curGift.getGift_name(), curGift.getGift_icon(), curGift.getGift_value() + "");
                            } else {
                                Utility.showToast(mContext, "请选择礼物", false);
                            }
                        }
                    });

                    mFlow.setAdapter(adapter);

                    mInputView.onProviderInactive(getContext());
                    mInputView.setExtendLayoutVisibility(View.VISIBLE);

                }
                curIconStack = 2;
            }
        } else if (v.equals(mButton)) {
            // Text for the fixed customer-service target goes straight through the Rong IM client
            // as a CUSTOMER_SERVICE TextMessage with two empty string arguments and callbacks that
            // do nothing; other targets go through VolleyHelper after the activity is notified.
            if (targetId.equals("KEFU1437800126253")) {
                RongIM.getInstance().getRongIMClient().
                        sendMessage(Conversation.ConversationType.CUSTOMER_SERVICE, "KEFU1437800126253", TextMessage.obtain(mEdit.getText().toString()),
                                "", "", new RongIMClient.SendMessageCallback() {

                                    @Override
                                    public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {

                                    }

                                    @Override
                                    public void onSuccess(Integer integer) {

                                    }
                                });
                // Clearing the text fires onTextChanged, which hides mButton and brings back
                // mGift.
                mEdit.getText().clear();
                mEdit.setText("");
            } else {
                OnCallClickListener lis = (OnCallClickListener) activity;
                lis.OnClick();
                VolleyHelper.getHelper(mContext).sendMessage(mEdit.getText().toString(), targetId);
                mEdit.getText().clear();
                mEdit.setText("");
            }
        } else if (mCall.equals(v)) {
            // The state toggle is disabled for the fixed customer-service target, which stays in
            // state 1.
            if (!targetId.equals("KEFU1437800126253")) {
                changeState();
            }
        } else if (mEdit.equals(v)) {//点击editText事件
            // Tapping the field brings this provider back to active, which refocuses it and shows
            // the keyboard through onActive.
            mInputView.onProviderActive(getContext());
        } else if (ll.equals(v)) {
            OnCallClickListener lis = (OnCallClickListener) activity;
            // A tap on the call bar while a call is in progress is ignored.
            if (lis.isCalling()) return;

            call();
        }
    }

    /**
     * Notifies the activity through OnClick and then asks VolleyHelper to call targetId; only the
     * ll click path checks isCalling before this.
     */
    public void call() {
        OnCallClickListener lis = (OnCallClickListener) activity;
        lis.OnClick();
        VolleyHelper.getHelper(mContext).callPhone(targetId);
    }

    @Override
    public void onActive(Context context) {

        // Skipped before onCreateView; otherwise it focuses the field and asks the input method
        // service to show the soft keyboard.
        if (mEdit != null) {
            mEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEdit, 0);
        }
    }

    @Override
    public void onInactive(Context context) {

        // Clears focus and hides the soft keyboard using the field's window token; does nothing
        // while mEdit is null.
        if (mEdit != null) {
            mEdit.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
        }
    }

    /**
     * Hides the send button and keyboard. Non-empty text is saved as a draft in the JSON form
     * onDetached writes and DraftRenderRunnable reads.
     */
    @Override
    public void onSwitch(Context context) {

        if (mButton != null)
            mButton.setVisibility(View.GONE);

        // The keyboard is hidden before the draft is written, so a switch always leaves the input
        // closed.
        onInactive(context);

        if (mEdit != null && !TextUtils.isEmpty(mEdit.getText().toString())) {
            // JSONObject.quote escapes the text so that the later JSONObject parse succeeds; e.g.
            // text a"b is stored as "a\"b". Empty text saves nothing here, so an earlier draft
            // stays.
            RongContext.getInstance().executorBackground(new SaveDraftRunnable(getCurrentConversation(), "{\"edittext\":" + JSONObject.quote(mEdit.getText().toString()) + ",\"state\":" + state + "}"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // An Emoji tag inserts the chars of its code point at the cursor one at a time, e.g. a
        // code point above 0xFFFF gives a surrogate pair of two chars. A tag of -1 simulates a
        // Delete key down and up, and a tag of 0 does nothing.
        if (view.getTag() != null && view.getTag() instanceof Emoji && mEdit != null) {
            Emoji emoji = (Emoji) view.getTag();
            char[] code = Character.toChars(emoji.getCode());

            for (char item : code) {
                mEdit.getText().insert(mEdit.getSelectionStart(), Character.toString(item));
            }
        } else if (view.getTag().equals(-1)) {
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
            if (mEdit != null) {
                mEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                mEdit.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
            }
        } else if (view.getTag().equals(0)) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Send button and gift icon share one slot: text present shows mButton, and empty text
        // shows mGift.
        if (mButton != null && mGift != null) {
            if (TextUtils.isEmpty(s)) {
                mButton.setVisibility(View.GONE);
                mGift.setVisibility(View.VISIBLE);
            } else {
                mButton.setVisibility(View.VISIBLE);
                mGift.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        try {
            if (mEdit != null) {
                // Text carrying an UnderlineSpan is left as it is; otherwise it is rewritten
                // through AndroidEmoji.ensure.
                UnderlineSpan[] underlines = s.getSpans(0, s.length(), UnderlineSpan.class);

                if (underlines == null || underlines.length <= 0) {
                    int selectionStart = mEdit.getSelectionStart();
                    int selectionEnd = mEdit.getSelectionEnd();
                    // The watcher is removed around setText so that the rewrite does not call
                    // afterTextChanged again, and the earlier selection is put back afterwards; an
                    // IndexOutOfBoundsException from that is caught and logged.
                    mEdit.removeTextChangedListener(this);
                    mEdit.setText(AndroidEmoji.ensure(s.toString()));
                    mEdit.addTextChangedListener(this);
                    mEdit.setSelection(selectionStart, selectionEnd);
                }

                if (mCall == null || ll == null || mEdit == null)
                    return;

                // Any edit, including the clear after a send or a restored draft, forces state 1.
                state = 1;
                mCall.setImageResource(R.drawable.chat_call);
                ll.setVisibility(View.INVISIBLE);
                mEdit.setVisibility(View.VISIBLE);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Replaces the text and puts the cursor at its end; empty or null content leaves the field
     * unchanged rather than clearing it.
     */
    public void setEditTextContent(CharSequence content) {

        if (mEdit != null && !TextUtils.isEmpty(content)) {
            mEdit.setText(content);
            mEdit.setSelection(content.length());
        }
    }

    /**
     * Looks up the draft for the conversation's type and target id on the executor thread, then
     * applies it on mHandler's thread after 70 ms. It returns without effect if any view is
     * missing, the draft is empty or mHandler is not set yet.
     */
    class DraftRenderRunnable implements Runnable {
        Conversation conversation;

        DraftRenderRunnable(Conversation conversation) {
            this.conversation = conversation;
        }

        @Override
        public void run() {
            if (conversation == null || mButton == null || mGift == null || mSmile == null || mInputView == null || mCall == null || mEdit == null)
                return;

            String targetId;
            int type = conversation.getConversationType().getValue();
            targetId = conversation.getTargetId();
            if (targetId == null)
                return;

            // The draft key is the pair of conversation type value and target id, the same pair
            // that SaveDraftRunnable and CleanDraftRunnable use.
            final Draft draft = ConversationDatabase.getDraftDao().queryBuilder().where(DraftDao.Properties.Type.eq(type), DraftDao.Properties.Id.eq(targetId)).unique();
            if (draft == null || TextUtils.isEmpty(draft.getContent()) || mHandler == null)
                return;

            // Posting moves every view update off the background thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String content = draft.getContent();
                        JSONObject obj = new JSONObject(content);
                        // setText triggers afterTextChanged, which forces state 1, so the saved
                        // state is applied afterwards to take precedence. A missing key or
                        // malformed JSON stops parsing at that point, and the exception is logged.
                        mEdit.setText(obj.getString("edittext"));
                        mEdit.setSelection(obj.getString("edittext").length());
                        int savedState = obj.getInt("state");
                        if (savedState == 1) {
                            state = 1;
                            mCall.setImageResource(R.drawable.chat_call);
                            ll.setVisibility(View.INVISIBLE);
                            mEdit.setVisibility(View.VISIBLE);
                        } else {
                            state = 0;
                            mCall.setImageResource(R.drawable.rc_ic_keyboard);
                            ll.setVisibility(View.VISIBLE);
                            mEdit.setVisibility(View.INVISIBLE);
                            mButton.setVisibility(View.GONE);
                            mGift.setVisibility(View.VISIBLE);
                            mSmile.setSelected(false);
                            mGift.setSelected(false);
                            mInputView.onProviderInactive(getContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 70);
        }
    }

    /**
     * Stores content as the draft for the conversation's type and target id, replacing any earlier
     * row for the same pair; a null conversation stores nothing.
     */
    class SaveDraftRunnable implements Runnable {

        Conversation conversation;
        String content;

        SaveDraftRunnable(Conversation conversation, String content) {
            this.conversation = conversation;
            this.content = content;
        }

        @Override
        public void run() {
            if (conversation == null)
                return;

            String targetId;
            int type;

            type = conversation.getConversationType().getValue();
            targetId = conversation.getTargetId();

            Draft draft = new Draft(targetId, type, content, (byte[]) null);
            ConversationDatabase.getDraftDao().insertOrReplace(draft);

        }
    }

    /**
     * Deletes the draft row for the conversation's type and target id; a null conversation or a
     * null DAO deletes nothing.
     */
    class CleanDraftRunnable implements Runnable {
        Conversation conversation;

        CleanDraftRunnable(Conversation conversation) {
            this.conversation = conversation;
        }

        @Override
        public void run() {
            if (conversation == null)
                return;

            String targetId;
            int type = conversation.getConversationType().getValue();
            targetId = conversation.getTargetId();

            if (ConversationDatabase.getDraftDao() != null)
                ConversationDatabase.getDraftDao().queryBuilder().where(DraftDao.Properties.Type.eq(type), DraftDao.Properties.Id.eq(targetId)).buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }
}
