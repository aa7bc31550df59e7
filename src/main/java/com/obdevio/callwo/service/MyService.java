/*
 * Background service that, for its whole lifetime, registers receivers for the clock tick,
 * screen-on, "rongyunservice" and "stoprongyunservice" broadcasts. The first three run checks that
 * restart RongIMService and this service when they are not running. The stop receiver sets
 * isNeedStop and calls stopSelf. onDestroy unregisters all four receivers and, unless that flag is
 * set, broadcasts "rongyunservice". onStartCommand returns START_STICKY, so the system recreates
 * the service after killing it.
 */
package com.obdevio.callwo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MyService extends Service {
    Reciver receiver;
    Reciver2 receiver2;
    Reciver3 receiver3;
    StopReciver receiver4;

    /**
     * Set only by StopReciver; onDestroy reads it to choose between a deliberate stop and a
     * restart broadcast.
     */
    boolean isNeedStop = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 注销广播；若不是主动停止，则发送广播以重新拉起服务
     */
    @Override
    public void onDestroy() {
        // Each receiver was registered in onCreate, so all four can be unregistered without a
        // check.
        unregisterReceiver(receiver);
        unregisterReceiver(receiver2);
        unregisterReceiver(receiver3);
        unregisterReceiver(receiver4);
        if (!isNeedStop) {
            Intent intent = new Intent();
            intent.setAction("rongyunservice");
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    /**
     * onCreate()：第一次创建时调用
     * ====》注册广播
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // TIME_TICK and SCREEN_ON reach only receivers registered at runtime, which is why they
        // are registered here.
        IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
        receiver = new Reciver();
        registerReceiver(receiver, filter);

        IntentFilter filter2 = new IntentFilter("android.intent.action.SCREEN_ON");
        receiver2 = new Reciver2();
        registerReceiver(receiver2, filter2);

        IntentFilter filter3 = new IntentFilter("rongyunservice");
        receiver3 = new Reciver3();
        registerReceiver(receiver3, filter3);

        IntentFilter filter4 = new IntentFilter("stoprongyunservice");
        receiver4 = new StopReciver();
        registerReceiver(receiver4, filter4);
    }

    /**
     * 当调用startService启动service的时候，就会回调这个方法
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class StopReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag must be set before stopSelf so that onDestroy skips the restart broadcast.
            isNeedStop = true;
            stopSelf();
        }
    }
}
