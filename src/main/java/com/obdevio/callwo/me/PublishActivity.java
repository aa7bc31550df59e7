/*
 * Lets the user attach an optional voice clip to a preview image, then uploads both and closes.
 * Holding the record button starts a SoundMeter recording into root_path and shows a 60-second
 * countdown driven by the handler. Releasing it stops the recording: clips under one second are
 * deleted, and longer ones switch the screen to play and re-record controls. The flag, canRecord,
 * isPlaying and voiceName fields carry the recording state shared by the touch, play, re-record
 * and completion callbacks. Playback goes through playSoundtask, and a FinishMsg posted on
 * EventBus closes the activity.
 */
package com.obdevio.callwo.me;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.tools.HoloCircularProgressBar;
import com.obdevio.callwo.tools.SoundMeter;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.UploadFileTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class PublishActivity extends BaseFragmentActivity  implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{


    private SoundMeter mSensor;
    private Handler mHandler = new Handler();
    private int values=59;
    private boolean isPlaying = false;
    private boolean isRecord=false;
    /**
     * Stays true until a clip of at least one second is kept; while false, touches on the record
     * button are ignored and the play button works, until re-record sets it back.
     */
    private boolean canRecord=true;
    /**
     * Is 1 while idle and 2 while a recording runs, so a press starts recording only from 1 and a
     * release stops only from 2; a release with no matching press does nothing.
     */
    private int flag = 1;
    /**
     * File name of the kept clip inside root_path, or empty when there is none; the play button
     * and publish both test it for emptiness.
     */
    private String voiceName="";
    String voicePath;
    String filePath;
    private File voice,image;
    private ImageView record,img,play;
    private TextView record_text;
    private LinearLayout re_record;
    private MediaPlayer mediaPlayer;
    RelativeLayout rl;
    HoloCircularProgressBar progressBar;
    TextView textView;
    String root_path;
    /**
     * Wall-clock milliseconds at press and at release, used only to measure the clip length.
     */
    private long startVoiceT, endVoiceT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        // Path of the image file to publish; it is both displayed and uploaded.
        filePath= getIntent().getStringExtra("PREVIEW");

        image=new File(filePath);

        mSensor = new SoundMeter(this);
        // Must run before any recording or playback, since both build their paths from root_path.
        makefolder();


        rl = (RelativeLayout) findViewById(R.id.record_rl);
        rl.setVisibility(View.INVISIBLE);
        progressBar = (HoloCircularProgressBar) findViewById(R.id.record_pb);
        textView = (TextView)findViewById(R.id.record_text3);

        //record
        record = (ImageView) findViewById(R.id.record_button);

        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                 // Once a clip is kept, canRecord is false and every touch is consumed without
                 // recording until re-record.
                 if(canRecord){
                     if ((event.getAction() == MotionEvent.ACTION_DOWN) && flag==1) {

                         startVoiceT = System.currentTimeMillis();
                         // Naming the clip after its start time in milliseconds, for example
                         // 12345.amr, gives each recording its own file.
                         voiceName = startVoiceT + ".amr";
                         start(voiceName);
                         flag=2;

                     }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
                         if(flag==2){
                             stop();
                             endVoiceT = System.currentTimeMillis();
                             // Integer division truncates, so a 999 ms hold gives 0 and is
                             // discarded, while a 1500 ms hold gives 1 and is kept.
                             int time = (int) ((endVoiceT - startVoiceT) / 1000);
                             // Recordings shorter than one second are discarded
                             if (time < 1) {
                                 flag=1;
                                 canRecord=true;
                                 isPlaying=false;
                                 File file = new File(root_path  + voiceName);
                                 if (file.exists())
                                     file.delete();
                                 voiceName="";

                                 // Only the discarded-clip path returns false; every other path
                                 // reports the event as consumed.
                                 return false;
                             }
                             // Locks recording and swaps the hidden record button for the play
                             // button, so only play and re-record respond until the user
                             // re-records.
                             canRecord=false;
                             re_record.setVisibility(View.VISIBLE);
                             isPlaying=false;

                             record_text.setText("点击播放");
                             record.setVisibility(View.INVISIBLE);
                             play.setVisibility(View.VISIBLE);


                         }


                     }
                 }

                return true;
            }
        });

        //play

        play = (ImageView) findViewById(R.id.play_button);


        getNavigator().setBackspaceOn(R.id.cancel_button);
        img = (ImageView) findViewById(R.id.preview_img);

        getAQuery().id(R.id.publish_button).clicked(this);

        record_text = (TextView)findViewById(R.id.record_text);

        re_record = (LinearLayout) findViewById(R.id.redo_group);
        re_record.setVisibility(View.INVISIBLE);
        re_record.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Returns every flag to the idle state and clears voiceName, so publish no
                        // longer includes the previous clip, and stops any playback.
                        canRecord=true;
                        flag=1;
                        voiceName="";
                        isPlaying=false;
                        play.setImageResource(R.drawable.publish_play);
                        re_record.setVisibility(View.INVISIBLE);


                        record_text.setText("按住录音");
                        record.setVisibility(View.VISIBLE);
                        play.setVisibility(View.INVISIBLE);
                        if(mediaPlayer!=null){
                            mediaPlayer.stop();
                        }

                    }
                });


        play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Playback is offered only after a clip was kept; each tap toggles between
                        // stopping the current player and starting a new one through playUrl.
                        if(!canRecord&&!voiceName.equals("")){
                            if(isPlaying){
                                isPlaying=false;

                                record_text.setText("点击播放");
                                play.setImageResource(R.drawable.publish_play);

                                // Stopping does not release the player; it is released when the
                                // next player replaces it in onPostExecute, or in onDestroy.
                                if(mediaPlayer!=null){
                                    mediaPlayer.stop();
                                }
                            }else{
                                isPlaying=true;

                                record_text.setText("点击停止");
                                play.setImageResource(R.drawable.publish_stop);
                                playUrl(root_path+voiceName );
                            }

                        }


                    }
                });

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Uri.decode undoes the percent-encoding that Uri.fromFile applies, so a space in the path
        // reaches ImageLoader as a plain space.
        imageLoader.displayImage(Uri.decode(Uri.fromFile(new File(filePath)).toString()), img, MainApplication.getInstance().options);
    }

    /**
     * Chooses the external Miwo/Sounds directory when storage is mounted and creates it if absent;
     * otherwise it uses a Sounds folder under the app's internal files directory.
     */
    public void makefolder() {

        String status = Environment.getExternalStorageState();
        if (!status.equals(android.os.Environment.MEDIA_MOUNTED)) {

            root_path = getFilesDir().getPath() + "/" + "Sounds/";
        } else {
            root_path = Environment.getExternalStorageDirectory()
                    + "/" + "Miwo/Sounds/";
            File file = new File(root_path);
            if (!file.exists())
                file.mkdirs();
        }
    }
    /**
     * Registered on each player by playSoundtask; when a clip ends, the controls return to the
     * play state so the next tap starts playback again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        isPlaying=false;
        record_text.setText("点击播放");
        play.setImageResource(R.drawable.publish_play);
    }


    /**
     * EventBus calls this on the main thread for any FinishMsg posted while the activity is
     * registered.
     */
    public void onEventMainThread(FinishMsg event)
    {
        finish();
    }



    @Override
    public void onDestroy() {
        // A player still being created is then released when it arrives.
        isPlaying=false;
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
        stop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.start();

        }
    }

    /**
     * Each call starts a new background task, and the path is parsed as a URI string.
     */
    public void playUrl(String url) {
        new playSoundtask().execute(url);
    }


    /**
     * Creates the player in the background. On the main thread, where the taps stop it, it then
     * replaces and releases any previous player, so only one MediaPlayer is held at a time; a clip
     * stopped, re-recorded or closed meanwhile is released instead of started.
     */
    public class playSoundtask extends AsyncTask<String, Void, MediaPlayer> {


        @Override
        protected MediaPlayer doInBackground(String... params) {
            try {
                String url = params[0];
                // A null or empty url yields null without any message.
                if (url != null && !url.equals("")) {
                    Uri playUri = Uri.parse(url);
                    // MediaPlayer.create returns an already prepared player or null; any exception
                    // in this block, including one from a null player, is reported through the
                    // toast below.
                    MediaPlayer player = MediaPlayer.create(PublishActivity.this, playUri);
                    player.setOnCompletionListener(PublishActivity.this);
                    return player;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The toast is posted to the UI thread because doInBackground runs on a worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        T.showShort(PublishActivity.this, "无法播放录音");


                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(MediaPlayer player) {
            if (player != null && !isPlaying) {
                player.release();
            } else if (player != null) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = player;
                mediaPlayer.start();
            }
        }
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_publish;
    }
    /**
     * Starts recording into root_path plus name and schedules the first countdown tick (what 11)
     * one second later; the text starts at 60 because the handler reads its count back from it.
     */
    private void start(String name) {
        mSensor.start(root_path, name, true);

        textView.setText("60");
        progressBar.setProgress(1);
        rl.setVisibility(View.VISIBLE);
        Message message = Message.obtain();
        message.what = 11;
        handler.sendMessageDelayed(message, 1000);

    }

    /**
     * Stops recording, hides the countdown and resets it; removing the pending what-11 message
     * keeps a later tick from restarting the countdown.
     */
    private void stop() {
        mSensor.stop();
        rl.setVisibility(View.INVISIBLE);

        textView.setText("60");
        progressBar.setProgress(1);
        handler.removeMessages(11);
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {

            case R.id.publish_button:

                // The upload runs in its own task while the activity finishes right away.
                T.showShort(PublishActivity.this, "正在上传中");
                ArrayList<String> uploadPaths = new ArrayList<>();
                uploadPaths.add(filePath);
                // The list is therefore either the image alone or the image followed by the clip
                // path.
                if(!voiceName.equals(""))
                {
                    uploadPaths.add(root_path+voiceName);
                }
                new UploadFileTask(getApplicationContext(), "ablum").execute(uploadPaths);
                // Result code 1101 tells the caller that a publish was started.
                setResult(1101);
                finish();
                break;



        }

    }


    // Counts the remaining recording seconds down once per second and stops at zero
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            // The countdown state lives only in textView's text, and each tick parses it: 60
            // becomes 59 and the progress becomes 59/60, about 0.983.
            int value = Integer.valueOf(textView.getText().toString());
            int new_value = value - 1;

            float new_progress = (new_value + 0.0f) / 60;



            progressBar.setProgress(new_progress);

            textView.setText(new_value +"");

            // Reaching zero stops the recording but leaves flag at 2, so the later release still
            // runs the keep-or-discard logic on the clip.
            if(new_value == 0) {
                stop();
            } else {
                Message msg2 = Message.obtain();
                msg2.what = 11;
                handler.sendMessageDelayed(msg2, 1000);
            }
        }
    };

}
