/*
 * Receiver that MyService registers for the "rongyunservice" action, which MyService itself
 * broadcasts from onDestroy unless it was stopped on purpose. It restarts RongIMService or
 * MyService when the name-based running check finds it down. It broadcasts "rongyuninit" when the
 * RongIM instance or its client is null.
 */
package com.obdevio.callwo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdevio.callwo.common.ServiceManager;

import io.rong.imkit.RongIM;

public class Reciver3 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ServiceManager.isServiceRunning(context, "com.obdevio.callwo.service.RongIMService")){
            Intent i = new Intent(context, RongIMService.class);
            context.startService(i);
        }

        if (!ServiceManager.isServiceRunning(context, "com.obdevio.callwo.service.MyService")){
            Intent i = new Intent(context, com.obdevio.callwo.service.MyService.class);
            context.startService(i);
        }

        // The short-circuit on getInstance keeps getRongIMClient from being called on a missing
        // instance.
        if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {
            Intent intent1 = new Intent();
            intent1.setAction("rongyuninit");
            context.sendBroadcast(intent1);
        }
    }
}
