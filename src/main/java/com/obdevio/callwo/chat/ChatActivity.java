/*
 * Shows a private chat with one partner whose id and title come from the launching Intent's data
 * URI, hosting a ConversationFragment. Responses arrive as EventBus events handled by the
 * onEventMainThread overloads, so the activity registers in onCreate and unregisters in onDestroy.
 * Text, call and gift messages go out through RongIMClient, and when that client is unavailable a
 * "rongyuninit" broadcast is sent. A progress bar and the isCalling flag track an outstanding
 * request. The customer-service id skips profile loading, the profile button and the empty-chat
 * panel.
 */
package com.obdevio.callwo.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.BuyMessageRes;
import com.obdevio.callwo.EventBusModel.CallResponse;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.EventBusModel.GiftResponse;
import com.obdevio.callwo.EventBusModel.MessageResponse;
import com.obdevio.callwo.EventBusModel.OtherUser;
import com.obdevio.callwo.LoadingActivity;
import com.obdevio.callwo.MainActivity;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.chat.message.CallMessage;
import com.obdevio.callwo.chat.message.GiftMessage;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.ServiceManager;
import com.obdevio.callwo.me.setting.BindActivity;
import com.obdevio.callwo.model.Gift;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.MyService;
import com.obdevio.callwo.service.RongIMService;
import com.obdevio.callwo.tab.ConversationFragment;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.UserInfoActivity;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RLog;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * Implements GetTargetUser plus the two listener interfaces whose callbacks appear at the end of
 * the class.
 */
public class ChatActivity extends BaseFragmentActivity implements GetTargetUser,OnCallClickListener,YueDialog.OnItemClickListener{

    /**
     * Chat view taken from the layout; it is handed the Intent's data URI right after lookup.
     */
    private ConversationFragment fragment;
    /**
     * Partner id from the URI's targetId query parameter. It is compared against the
     * customer-service id throughout and parsed as an integer in getTargetUser.
     */
    public String targetId;
    public String targetName;
    /**
     * Partner profile, loaded from the local cache in onCreate and replaced when an OtherUser
     * event for targetId arrives. callBack reads it for the gift avatar, and it may be null.
     */
    private User user;

    private List<Gift> gifts;

    /**
     * Purchase dialogs, reused by fragment tag or created in showYue and showYue2.
     */
    private YueDialog yueDialog;
    private Yue2Dialog yueDialog2;

    /**
     * Set once the empty-chat panel has been shown, so onResume reveals it at most once per
     * activity instance.
     */
    private boolean isShown = false;

    /**
     * True while a request started by OnClick is outstanding; the gift, call and message response
     * handlers clear it through OnCancel.
     */
    boolean isCalling = false;

    boolean isSending = false;

    Gson gson = new Gson();

    Handler handler = new Handler();

    /**
     * Empty-chat panel: onResume reveals it and any touch on the activity hides it again.
     */
    LinearLayout ll;
    ProgressBar pb;

    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must come before any response is posted. The matching unregister is in
        // onDestroy; without it the bus would keep a reference to the finished activity.
        EventBus.getDefault().register(this);

        fragment = (ConversationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.conversation);

        Uri uri = getIntent().getData();

        fragment.setUri(uri);

        targetId = uri.getQueryParameter("targetId");
        // Shared static marker of the chat that is open; onDestroy resets it to an empty string.
        MainApplication.currentUserId = targetId;

        targetName = uri.getQueryParameter("title");

        // No profile lookup is made for the customer-service id.
        if(!targetId.equals("KEFU1437800126253")){
            user = Util.getUserInfo(this, targetId);
            if(user != null) {
                // Refetches a cached profile older than ten minutes (1000*60*10 = 600000 ms). A
                // profile saved 11 minutes ago gives 660000 > 600000 and is refreshed, and the
                // stale copy stays in user meanwhile.
                if(System.currentTimeMillis()-user.getSavetime()>1000*60*10)
                    VolleyHelper.getHelper(this).getUserInfoById(Util.getUserToken(this), targetId);
            }else{
                // With nothing cached the profile is requested, and user stays null until an
                // OtherUser event for targetId sets it.
                VolleyHelper.getHelper(this).getUserInfoById(Util.getUserToken(this), targetId);
            }
        }

        pb = (ProgressBar) findViewById(R.id.chat_pb);

        // Customer service gets a fixed title and no right button; other partners get a profile
        // button and the URI's title.
        if(targetId.equals("KEFU1437800126253")){
            getNavigator()
                .setBackspaceOn().setTitle("客服").setRightButton(false);
        }else{
            getNavigator()
                    .setBackspaceOn().setRightButton(R.drawable.chat_add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the partner's profile in VIEW mode, flagged as coming from chat.
                    Intent intent = new Intent(getContext(), UserInfoActivity.class);
                    intent.putExtra("targetId", targetId);
                    intent.putExtra("OPERATION", "VIEW");
                    intent.putExtra("isFromChat", true);
                    startActivity(intent);
                }
            });
            getNavigator()
                    .setTitle(targetName);
        }

        // Installed through a static RongIM setter, so the ChatActivity that most recently ran
        // onCreate decides the portrait click behaviour.
        RongIM.setConversationBehaviorListener(new RongIM.ConversationBehaviorListener() {
            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {

                Intent intent = new Intent(ChatActivity.this, UserInfoActivity.class);
                // A portrait that is not the partner's is treated as the signed-in user, whose id
                // is read from the stored currentUser preference.
                if(userInfo.getUserId().equals(targetId))
                    intent.putExtra("targetId", targetId);
                else
                    intent.putExtra("targetId", (String) SPUtils.get(ChatActivity.this, "currentUser", ""));

                // CLEAR_TOP closes activities above an existing UserInfoActivity in the task
                // instead of adding another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("OPERATION", "VIEW");
                startActivity(intent);

                return false;

            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                return false;
            }

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                return false;
            }

            @Override
            public boolean onMessageLinkClick(String s) {
                return false;
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                return false;
            }
        });


        ll = (LinearLayout) findViewById(R.id.main_linear);

        textView = (TextView) findViewById(R.id.chat_text);
    }

    /**
     * Toolbar back: when isMainExists is false it restarts through LoadingActivity, whereas the
     * hardware back below opens MainActivity directly.
     */
    @Override
    public void back() {
        if(MainApplication.getInstance().isMainExists()){
            finish();
        }else {

            Intent intent = new Intent(this, LoadingActivity.class);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Hardware back: finishes alone if isMainExists is true, otherwise opens MainActivity before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        if(MainApplication.getInstance().isMainExists()){
            finish();
        }else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Starts each service only when ServiceManager does not find it by its fully qualified class
     * name, so these strings must match the classes if they move.
     */
    public void startService() {
        if (!ServiceManager.isServiceRunning(this, "com.obdevio.callwo.service.RongIMService")) {
            // 启动服务
            Intent i = new Intent(this, RongIMService.class);
            startService(i);
        }

        if (!ServiceManager.isServiceRunning(this, "com.obdevio.callwo.service.MyService")) {
            // 启动服务
            Intent i = new Intent(this, MyService.class);
            startService(i);
        }
    }

    /**
     * Dismisses any previous instance, then reuses a fragment already registered under "yue" or
     * creates one. The item listener is set only on a newly created instance.
     */
    public void showYue(){
        dismissYue();
        yueDialog = (YueDialog) getSupportFragmentManager().findFragmentByTag("yue");
        if(yueDialog == null) {
            yueDialog = new YueDialog();
            yueDialog.setOnItemClickListener(this);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        yueDialog.show(ft, "yue");
    }

    public void dismissYue(){
        if(yueDialog != null)
            yueDialog.dismiss();
    }

    /**
     * Same pattern as showYue under the tag "yue2", with no listener attached.
     */
    public void showYue2(){
        dismissYue2();
        yueDialog2 = (Yue2Dialog) getSupportFragmentManager().findFragmentByTag("yue2");
        if(yueDialog2 == null) {
            yueDialog2 = new Yue2Dialog();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        yueDialog2.show(ft, "yue2");
    }

    public void dismissYue2(){
        if(yueDialog2 != null)
            yueDialog2.dismiss();
    }

    /**
     * Hides the empty-chat panel on any touch, then lets normal dispatch continue so the touch
     * still reaches its view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ll.setVisibility(View.GONE);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public int getContainer() {
        return R.layout.activity_chat;
    }

    /**
     * Clears the open-chat marker, requests the signed-in user's info again and unregisters from
     * the bus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.currentUserId = "";
        VolleyHelper.getHelper(this).getUserInfo(Util.getUserToken(this));
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any FinishMsg posted on the bus closes this chat.
     */
    public void onEventMainThread(FinishMsg event){

        this.finish();
    }

    /**
     * Acts only on code 1 and ignores the customer-service chat; the JSON in value is parsed as a
     * User.
     */
    public void onEventMainThread(OtherUser event){

        if(event.getCode() == 1){

            if(targetId.equals("KEFU1437800126253")){
                return;
            }

            Gson gson = new Gson();
            User muser = gson.fromJson(event.getValue(), User.class);

            // Only a profile whose numeric id equals targetId replaces user and refreshes the IM
            // name and avatar cache. For id 42 the compared string is "42".
            if(targetId.equals(""+muser.getUserId())){
                user = muser;
                // A null avatar becomes an empty string, so Uri.parse always gets a non-null
                // value.
                if(RongIM.getInstance() != null)
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo("" + user.getUserId(), user.basic_info.nickname, Uri.parse(user.basic_info.avstar != null ? user.basic_info.avstar : "")));
            }

            // Every parsed profile is cached, whether or not it is the partner's.
            Util.saveUserInfo(this, muser);
        }
    }

    /**
     * Each resume ensures the services run and asks for IM initialisation if the client is
     * missing, then checks once whether to reveal the empty-chat panel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startService();
        if(RongIM.getInstance()==null || RongIM.getInstance().getRongIMClient()==null){
            Intent intent = new Intent();
            intent.setAction("rongyuninit");
            sendBroadcast(intent);
        }

        // The panel appears when the private conversation does not exist or has no latest message;
        // the customer-service chat never shows it.
        if(!isShown) {
            if(targetId.equals("KEFU1437800126253"))
                return;

            if(RongIM.getInstance()!=null && RongIM.getInstance().getRongIMClient()!=null){
                Conversation conversation = RongIM.getInstance().getRongIMClient().getConversation(Conversation.ConversationType.PRIVATE, targetId);

                if(conversation != null){
                    MessageContent messageContent = conversation.getLatestMessage();

                    if(messageContent == null){
                        isShown = true;

                        LinearLayout ll = (LinearLayout) findViewById(R.id.main_linear);
                        ll.setVisibility(View.VISIBLE);
                    }
                }else{
                    isShown = true;

                    LinearLayout ll = (LinearLayout) findViewById(R.id.main_linear);
                    ll.setVisibility(View.VISIBLE);
                }
            }else{
                // isShown stays false here, so the check runs again on the next resume.
                T.showShort(this,"无法连接服务器，请稍候再试");
            }


        }
    }

    /**
     * Builds a User from targetId alone. Integer.valueOf throws NumberFormatException for a
     * non-numeric id such as the customer-service one.
     */
    @Override
    public User getTargetUser() {
        return new User(Integer.valueOf(targetId));
    }

    /**
     * Gift result: code 1 publishes a GiftMessage to the response's target, code 3 opens
     * Yue2Dialog, and anything else toasts the response's message.
     */
    public void onEventMainThread(GiftResponse response){
        OnCancel();
        if(response.getCode() == 1){
            publish(GiftMessage.obtain(response.getName(), response.getUrl(), response.getTitle(), response.getTargetId()), response.getTargetId());
        }else if(response.getCode() == 3){
            showYue2();
        }else{
            T.showShort(this, response.getMessage());
        }
    }

    /**
     * Call result: on code 1 a friend is called directly in VoiceChatActivity, while a non-friend
     * is sent a CallMessage asking for a call. Other codes show a dialog.
     */
    public void onEventMainThread(CallResponse response){
        OnCancel();
        if(response.getCode() == 1){
            if(response.getIs_friend() == 1){
                Intent intent = new Intent(this, VoiceChatActivity.class);
                intent.putExtra("telId", response.getTel_id());
                intent.putExtra("targetId", response.getTargetId());
                startActivity(intent);
            }else{
                if(RongIM.getInstance()!=null && RongIM.getInstance().getRongIMClient()!=null){
                    try {
                        // Sent with no callbacks, so the outcome of this send is not reported
                        // here.
                        Message message = Message.obtain(response.getTargetId(), Conversation.ConversationType.PRIVATE, CallMessage.obtain("我想和你打电话，可以吗？", response.getTargetId()));
                        RongIM.getInstance().getRongIMClient().sendMessage(message, null, null, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    T.showShort(this,"无法连接服务器，请稍候再试");
                    if(RongIM.getInstance()==null || RongIM.getInstance().getRongIMClient()==null){
                        Intent intent = new Intent();
                        intent.setAction("rongyuninit");
                        sendBroadcast(intent);
                    }
                }
            }
        }else{
            // A message mentioning 对方 (the other party) gets a plain notice. Any other failure
            // offers to open BindActivity with the signed-in user's cached profile.
            if(response.getMessage().contains("对方")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = getLayoutInflater().inflate(R.layout.update, null);


                TextView tv = (TextView) view.findViewById(R.id.update_text);

                TextView tv2 = (TextView) view.findViewById(R.id.update_text2);
                tv2.setVisibility(View.GONE);

                tv.setText(response.getMessage());

                builder.setView(view)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog  dialog = builder.create();
                dialog.show();
                // getButton is called only after show(), since AlertDialog creates its buttons
                // when first shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_color));
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = getLayoutInflater().inflate(R.layout.update, null);


                TextView tv = (TextView) view.findViewById(R.id.update_text);

                TextView tv2 = (TextView) view.findViewById(R.id.update_text2);
                tv2.setVisibility(View.GONE);

                tv.setText(response.getMessage());

                builder.setView(view).setNegativeButton("取消", null)
                        .setPositiveButton("绑定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(ChatActivity.this, BindActivity.class);
                                User currentUser = Util.getUserInfo(ChatActivity.this,(String) SPUtils.get(ChatActivity.this, "currentUser", ""));
                                intent.putExtra("user", currentUser);
                                startActivity(intent);
                            }
                        });

                AlertDialog  dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_color));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_color));
            }
        }
    }

    /**
     * Text message result: code 1 sends content as a TextMessage to the target, code 2 opens
     * YueDialog, and other codes toast the message. Gifts use code 3 and Yue2Dialog instead.
     */
    public void onEventMainThread(MessageResponse response){
        OnCancel();
        if(response.getCode() == 1){
            if(RongIM.getInstance()!=null && RongIM.getInstance().getRongIMClient()!=null) {
                try {
                    Message message = Message.obtain(response.getTargetId(), Conversation.ConversationType.PRIVATE, TextMessage.obtain(response.getContent()));
                    RongIM.getInstance().getRongIMClient().sendMessage(message, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                T.showShort(this,"无法连接服务器，请稍候再试");
                Intent intent = new Intent();
                intent.setAction("rongyuninit");
                sendBroadcast(intent);
            }

        }else if(response.getCode() == 2){
            showYue();
        }else{
            T.showShort(this, response.getMessage());
        }
    }

    /**
     * Runs after a gift is sent successfully and posts a GiftNotify with the avatar from user, the
     * target's cached profile, or with no avatar while that profile is not there yet.
     */
    public RongIMClient.ResultCallback<Message> callBack = new RongIMClient.ResultCallback<Message>() {
        @Override
        public void onSuccess(Message message) {
            if(message.getContent() instanceof GiftMessage){
                GiftNotify giftNotify = new GiftNotify();
                giftNotify.setGiftMessage((GiftMessage) message.getContent());
                giftNotify.setUrl(user != null ? user.getBasic_info().avstar : null);
                EventBus.getDefault().post(giftNotify);
            }
        }

        @Override
        public void onError(RongIMClient.ErrorCode e) {

        }
    };



    /**
     * Sends content as a private message to targetid with callBack attached, unlike the other
     * sends, so a successful gift posts a GiftNotify. Null content is logged and dropped.
     */
    public void publish(MessageContent content, String targetid) {
        if (content == null) {
            RLog.w(this, "publish", "content is null");
            return;
        }

        if(RongIM.getInstance()!=null && RongIM.getInstance().getRongIMClient()!=null) {
            try {
                Message message = Message.obtain(targetid, Conversation.ConversationType.PRIVATE, content);
                RongIM.getInstance().getRongIMClient().sendMessage(message, null, null, null, callBack);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            T.showShort(this,"无法连接服务器，请稍候再试");
            Intent intent = new Intent();
            intent.setAction("rongyuninit");
            sendBroadcast(intent);
        }

    }


    /**
     * Answers with "1" for the target through acceptCall; OnCancelClick sends "0" instead.
     */
    @Override
    public void OnConfirmClick() {
        VolleyHelper.getHelper(this).acceptCall("1", targetId);
    }

    /**
     * Passes "9" with the target to buyMessage; OnMonthClick passes "99".
     */
    @Override
    public void OnDayClick() {
        VolleyHelper.getHelper(this).buyMessage("9", targetId);
    }


    /**
     * Confirmation dialog built on first use and reused on later calls.
     */
    private AlertDialog dialog;
    public void showConfirm(){
        if(dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.confirm, null);
            builder.setView(v);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog = builder.create();
        }
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_color));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_color));

    }

    @Override
    public void OnMonthClick() {
        VolleyHelper.getHelper(this).buyMessage("99", targetId);
    }

    /**
     * Purchase result: code 1 shows the confirmation, code 3 opens Yue2Dialog, and other codes
     * toast the message. The spinner and isCalling are left unchanged here.
     */
    public void onEventMainThread(BuyMessageRes res){
        if(res.getCode() == 1){
            showConfirm();
        }else if(res.getCode() == 3){
            showYue2();
        }else{
            T.showShort(this, res.getMessage());
        }
    }

    @Override
    public void OnCancelClick() {
        VolleyHelper.getHelper(this).acceptCall("0", targetId);
    }

    /**
     * Shows the spinner and marks a request as outstanding; OnCancel reverses both, and isCalling
     * reports the flag.
     */
    @Override
    public void OnClick() {
        pb.setVisibility(View.VISIBLE);
        isCalling = true;
    }

    @Override
    public void OnCancel() {
        pb.setVisibility(View.INVISIBLE);
        isCalling = false;
    }

    @Override
    public boolean isCalling() {
        return isCalling;
    }
}
