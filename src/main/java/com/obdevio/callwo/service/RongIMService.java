package com.obdevio.callwo.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.obdevio.callwo.EventBusModel.RongYunToken;
import com.obdevio.callwo.EventBusModel.RongyunConnectSuccessRes;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.chat.provider.ChatTextInputProvider;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIMService extends Service {
    Reciver receiver;
    Reciver2 receiver2;
    Reciver3 receiver3;
    StopReciver receiver4;
    ConnectReciver receiver5;
    ConnectReciver2 reciver6;
    ConnectReciver2 reciver7;
    ConnectReciver3 receiver8;
    private boolean allowed = false;
    private boolean isNeedStop =false;
    int rongyuncount = 5;

    public static String getCurProcessName(Context context) {

        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public RongIMService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        receiver = new Reciver();
        reciver6 =new ConnectReciver2();
        registerReceiver(receiver, filter);
        registerReceiver(reciver6,filter);

        IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
        receiver2 = new Reciver2();
        reciver7 =new ConnectReciver2();
        registerReceiver(receiver2, filter2);
        registerReceiver(reciver7,filter2);

        IntentFilter filter3 = new IntentFilter("rongyunservice");
        receiver3 = new Reciver3();
        registerReceiver(receiver3, filter3);

        IntentFilter filter8 = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        receiver8 = new ConnectReciver3();
        registerReceiver(receiver8, filter8);

        IntentFilter filter4 = new IntentFilter("stoprongyunservice");
        receiver4 = new StopReciver();
        registerReceiver(receiver4, filter4);

        IntentFilter filter5 = new IntentFilter("rongyuninit");
        receiver5 = new ConnectReciver();
        registerReceiver(receiver5, filter5);


        connectRongyun();

        if(RongIM.getInstance()!= null) {
            RongIM.getInstance().setUserInfoProvider(new RongIM.UserInfoProvider() {
                @Override
                public UserInfo getUserInfo(String s) {
                    return findUserById(s);
                }
            }, true);
            // 说明：true 是指设置当前用户信息提供者的时候，getUserInfo函数通过返回值提供当前用户信息。false 是指当前用户信息提供者采用的是缓存模式，该模式不会通过该函数通知调用者。
            RongIM.getInstance().setMessageAttachedUserInfo(true);

            RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new MyReceiveUnreadCountChangedListener());

            initWeidu();

            RongIM.getInstance().setPrimaryInputProvider(new ChatTextInputProvider(RongContext.getInstance()));

            // 注册融云消息转移接口
            if (RongIM.getInstance().getRongIMClient() != null) {
                RongIM.getInstance().getRongIMClient().setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
                    @Override
                    public boolean onReceived(Message message, int leftCount) {
                        if(!message.getTargetId().equals(MainApplication.currentUserId)){
                            initWeidu();
                        }
                        return false;
                    }
                });
                RongIM.getInstance().getRongIMClient().setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
                    @Override
                    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
                        switch (connectionStatus) {
                            case DISCONNECTED:
                                //断线
                                if (!isNeedStop)
                                    connectRongyun();
                                break;
                            case NETWORK_UNAVAILABLE:
                                //网络不可用
                                if (!isNeedStop)
                                    connectRongyun();
                                break;
                        }

                    }
                });
            }
        }
    }

    public void onEventMainThread(RongYunToken event){
        if(event.getCode() == 1){
            Util.saveTokens(this, (String) SPUtils.get(this, "currentUser",""),Util.getUserToken(this),event.getRongyun_token());
            connectRongyun();
        }else VolleyHelper.getHelper(this).getRongyunToken(Util.getUserToken(this));
    }

    public UserInfo findUserById(String userId){
        UserInfo result = null;
        User user = Util.getUserInfo(this, userId);
        if(user==null) VolleyHelper.getHelper(this).getUserInfoById(Util.getUserToken(this),userId);
        else{
            String imageurl = "";
            if(user.getBasic_info()!=null) imageurl =  user.getBasic_info().avstar;
            result = new UserInfo(user.getUserId()+"",user.getBasic_info()==null?"":user.getBasic_info().getNickname(), Uri.parse(imageurl==null?"":imageurl));
        }
        return result;
    }

    private class MyReceiveUnreadCountChangedListener implements RongIM.OnReceiveUnreadCountChangedListener{
        @Override
        public void onMessageIncreased(int i) {
            Log.e("sad", "" + i);
            Intent intent = new Intent();
            intent.setAction("Message");
            sendBroadcast(intent);
        }
    }

    public void onEventMainThread(RongyunConnectSuccessRes event){
    }

    public void initWeidu() {
        Intent intent = new Intent();
        intent.setAction("Message");
        sendBroadcast(intent);
    }

    public void connectRongyun() {
        String token = Util.getRongyunToken(this, (String) SPUtils.get(this, "currentUser", ""));
        if (token == null || token.equals("") || token.equals("null")) {
            VolleyHelper.getHelper(this).getRongyunToken(Util.getUserToken(this));
        } else {
            Log.e("sad", "rongyun connect!!!");
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    VolleyHelper.getHelper(RongIMService.this).getRongyunToken(Util.getUserToken(RongIMService.this));
                }

                @Override
                public void onSuccess(String s) {
                    rongyuncount = 5;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // Tries again at most rongyuncount times until a connect succeeds; the time
                    // tick, screen-on and network receivers try later.
                    if (rongyuncount-- > 0)
                        connectRongyun();
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
        unregisterReceiver(receiver2);
        unregisterReceiver(receiver3);
        unregisterReceiver(receiver4);
        unregisterReceiver(receiver5);
        unregisterReceiver(reciver6);
        unregisterReceiver(reciver7);
        unregisterReceiver(receiver8);
        // The listeners set in onCreate hold this service: a new one sets its own.
        if (RongIM.getInstance().getRongIMClient() != null) {
            RongIM.getInstance().getRongIMClient().setOnReceiveMessageListener(null);
            RongIM.getInstance().getRongIMClient().setConnectionStatusListener(null);
        }
        RongIM.getInstance().disconnect();
        if(!isNeedStop) {
            Intent intent = new Intent();
            intent.setAction("rongyunservice");
            sendBroadcast(intent);
        }
    }

    public class ConnectReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            connectRongyun();
        }
    }

    public class StopReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            isNeedStop = true;
            stopSelf();
        }
    }

    public class ConnectReciver2 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (RongIM.getInstance() != null &&
                    RongIM.getInstance().getRongIMClient() != null) {
                RongIMClient.ConnectionStatusListener.ConnectionStatus status =  RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus();
                if(status.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) || status.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)){
                    connectRongyun();
                }

            }

        }
    }

    public class ConnectReciver3 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                // 接受到网络变化的广播，进行连接判断
                if (RongIM.getInstance() != null &&
                        RongIM.getInstance().getRongIMClient() != null) {
                    RongIMClient.ConnectionStatusListener.ConnectionStatus status =  RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus();
                    if(status.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) || status.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)){
                        connectRongyun();
                    }
                }
            }
        }
    }
}
