/*
 * Decides where the app goes at launch. It first clears or creates the local image and sound
 * folders, opens the database and checks the network. On the first launch it shows the welcome
 * screen. After that, with no saved user or no saved token it goes to sign-in, and with both it
 * opens the main screen at once after asking VolleyHelper for the user's info. The delayed routes
 * go through the handler, which also finishes this activity. The activity is registered with
 * EventBus from onCreate until onDestroy, so onEventMainThread can save a refreshed User for the
 * current account.
 */
package com.obdevio.callwo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.DbHelper;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.SignActivity;
import com.tencent.mid.api.MidService;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 引导页
 */
public class LoadingActivity extends BaseFragmentActivity
{
    /**
     * Set once in onCreate and used only to decide whether to show the no-network toast; being
     * offline does not change the route taken.
     */
    boolean isConnect = false;
    private User user;
    /**
     * 本地文件夹路径
     */
    private  String root_Path = Environment.getExternalStorageDirectory() + "/Miwo/bitmap/";

    /**
     * makefolder creates both folders if absent, or deletes their files on every launch.
     */
    private  String root_Path2 = Environment.getExternalStorageDirectory() + "/Miwo/Sounds/";


    @Override
    protected int getContainer()
    {
        return com.obdevio.callwo.R.layout.activity_loading;
    }



    @Override
    public int getActivityId()
    {
        return 1;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        makefolder();
            DbHelper.getHelper(this).getWritableDatabase();

        isConnect = isConnectingToInternet();


        // An empty NeedWelcome value means a first launch; the handler stores "not need" when it
        // opens the welcome screen, so later launches take the else branch.
        String needWelcome = (String)SPUtils.get(this, "NeedWelcome", "");
        if(needWelcome.equals(""))
        {
            Message message = Message.obtain();
            message.what = 0;
            // what 0 opens WelcomeActivity after 400 ms.
            handler.sendMessageDelayed(message, 400);
        }else {


            String currentUser = (String) SPUtils.get(LoadingActivity.this, "currentUser", "");
            if(!isConnect){

                Toast.makeText(LoadingActivity.this, "无法连接网络，请检查您的网络连接", Toast.LENGTH_SHORT).show();
            }
            if (!currentUser.equals("")) {


                String token = Util.getUserToken(this);


                // Loaded from local storage by the saved id and passed to MainActivity;
                // onEventMainThread may replace it later.
                user = Util.getUserInfo(LoadingActivity.this, currentUser);


                // A null or empty token sends the user to sign-in (what 1) even when a current
                // user is saved.
                if (token == null || token.equals("")) {
                    Message message = Message.obtain();
                    message.what = 1;
                    handler.sendMessageDelayed(message, 400);
                } else {

                    //根据token拿userInfo
                    VolleyHelper.getHelper(this).getUserInfo(token);



                    // This route skips the handler, so MainActivity starts with no delay and this
                    // activity finishes at once.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("user",user);
                    startActivity(intent);
                    finish();

                }

            } else {
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessageDelayed(message, 400);


            }
        }


        // The statistics setup runs on every route, after navigation has been scheduled or
        // started.
        MidService.enableDebug(false);
        //设置debug模式
        StatConfig.setDebugEnable(false);
        //捕获异常开关
        StatConfig.setAutoExceptionCaught(true);
        //设置应用启动时上报策略
        StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        String appkey = "YOUR_MTA_APP_KEY";
        try {
            StatService.startStatService(LoadingActivity.this, appkey, "2.0.2");
        } catch (MtaSDkException e) {
            e.printStackTrace();
        }






    }



    /**
     * Keeps the event only when it is non-null, has code 1 and its user id as text equals the
     * saved currentUser; for example, id 42 matches "42". Any other event is ignored.
     */
    public void onEventMainThread(User user)
    {

        String currentUser = (String)SPUtils.get(LoadingActivity.this, "currentUser", "");

        if (user != null&&user.getCode() == 1&&currentUser.equals(user.getUser_id() + "") )
        {

            this.user = user;
            Gson gson = new Gson();
            gson.toJson(user);

            Util.saveUserInfo(LoadingActivity.this, this.user);


        }

    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }



    /**
     * Built on the main thread along with the activity, so the delayed messages from onCreate are
     * handled there.
     */
    Handler handler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what==0)
            {
                SPUtils.put(LoadingActivity.this, "NeedWelcome","not need");
                Intent intent = new Intent(LoadingActivity.this, WelcomeActivity.class);
                startActivity(intent);

            }else if(msg.what ==1)
            {

                Intent intent = new Intent(LoadingActivity.this, SignActivity.class);
                startActivity(intent);
            }
            // Runs for every message, including an unknown what, so Back never returns to the
            // loading screen.
            finish();
        }
    };


    public void makefolder()
    {
        String sdStatus = Environment.getExternalStorageState();

        // 检测sd是否可用

        if (!sdStatus.equals(Environment.MEDIA_MOUNTED))

        {

            // With no mounted external storage, the folders are neither created nor cleared.
            return;

        }



        // 创建文件夹

        File file = new File(root_Path); //此处是文件夹目录

        File file2 = new File(root_Path2);
        if (!file.exists())

        {

            file.mkdirs();

        } else {
            // Deletes only direct entries; File.delete does not remove a subfolder that still has
            // contents.
            File[] files = file.listFiles();
            for (File f : files)
                f.delete();
        }

        if(!file2.exists()){
            file2.mkdirs();
        }else {
            File[] files = file2.listFiles();
            for (File f2 : files)
                f2.delete();
        }

    }

    public boolean isConnectingToInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // Returns true as soon as any listed network is CONNECTED; a null manager, a null list
            // or no connected entry gives false.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }


}
