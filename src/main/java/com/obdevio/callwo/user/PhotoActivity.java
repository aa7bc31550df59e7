/*
 * Shows a user's album as swipeable pages, one view per album entry, each with its image and, when
 * the entry has a voice clip, a play button with a seconds label. Page changes update the "n of
 * total" header, current_position, currentId and the like button. A like tap sends a request
 * through VolleyHelper, and the ZanRes event brings the answer back. Play taps start a
 * playSoundtask that builds a MediaPlayer off the UI thread; currentImageView, currentTextView and
 * currentPlayPisition tie the clip to one page's controls, which the completion and buffering
 * callbacks then update. EventBus registration lasts from onCreate to onDestroy, and a FinishMsg
 * closes the screen.
 */
package com.obdevio.callwo.user;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.EventBusModel.ZanRes;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.Album;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.HackyViewPager;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends BaseFragmentActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    private ViewPager mViewPager;
    /**
     * Pages built by prepareData, one per album entry and in the same order, so a page index is
     * also an album index.
     */
    private ArrayList<View> imageViewList;
    private User user;
    /**
     * The clip now loaded or playing, or null when none. It is released on a stop tap, when the
     * next load starts, or in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The clip load last asked for; a load that is no longer this one releases its player.
     */
    private playSoundtask soundTask;
    public String currentUrl;
    private boolean isPlaying = false;
    private boolean isPausing = false;
    /**
     * Controls of the page whose clip was last started. currentImageView is cleared when that clip
     * stops or ends; currentPlayPisition stays -1 until the first play tap.
     */
    private ImageView currentImageView = null;
    private TextView currentTextView = null;
    private int currentPlayPisition = -1;
    /**
     * album_id of the visible page as a string; it is the id sent with a like request.
     */
    public String currentId;
    private List<Album> albums;
    ImageView likeButton;
    TextView header_text;
    /**
     * Index of the visible page; a play tap also sets it to the played page.
     */
    public int current_position=0;
    /**
     * The page whose like request is awaiting its reply.
     */
    private int zanPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The intent must carry a "DATA" bundle holding the User as Serializable "USER".
        user = (User) getIntent().getBundleExtra("DATA").getSerializable("USER");
        // Starting page, 0 when the extra is absent.
        current_position=getIntent().getIntExtra("position",0);
        likeButton = (ImageView) findViewById(R.id.header_button_right);
        // The like button is hidden when the stored "currentUser" preference equals this user's id
        // as text, so nobody likes their own album.
        if(SPUtils.get(this,"currentUser","").equals(user.getUserId()+"")){
            likeButton.setVisibility(View.GONE);
        }
        // A null album is treated as an empty list.
        if(user.album!=null){
            albums=user.album;
        }else{
            albums=new ArrayList<>();
        }
        // Reads the starting entry directly, so the starting index must lie within albums.
        currentId=albums.get(current_position).album_id+"";
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        header_text = (TextView) findViewById(R.id.header_text);
        Button backButton = (Button) findViewById(R.id.header_button_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        prepareData();
        // The adapter is set only when there is at least one page; setCurrentItem then jumps to
        // the starting page.
        if (imageViewList.size() > 0) {
            MyViewPagerAdapter adapter = new MyViewPagerAdapter(imageViewList);
            mViewPager.setAdapter(adapter);
            mViewPager.setCurrentItem(current_position);
        }
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The header counts from 1: page index 2 of 5 pages shows "3 of 5".
                header_text.setText(i + 1 + " of " + imageViewList.size());
                current_position=i;
                currentId=albums.get(i).album_id+"";
                // The button's selected state mirrors the entry's is_zan flag, so an already liked
                // photo shows as liked.
                if(albums.get(i).is_zan==1){
                    likeButton.setSelected(true);
                }else{
                    likeButton.setSelected(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The listener was added after setCurrentItem and does not report the starting page, so
        // the header and like state are set here by hand.
        header_text.setText(current_position + 1 + " of " + imageViewList.size());
        if(albums.get(current_position).is_zan==1){
            likeButton.setSelected(true);
        }else{
            likeButton.setSelected(false);
        }
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an unselected button sends a request, and it is selected at once, so
                    // repeat taps are ignored while the reply is pending. zanPosition keeps the
                    // page because the user may swipe away before the reply arrives.
                    if(!likeButton.isSelected()){
                        likeButton.setSelected(true);
                        zanPosition=current_position;
                        VolleyHelper.getHelper(PhotoActivity.this).zanPhoto(currentId);
                    }
                }
            });
    }
    /**
     * On code 1, the like is recorded on the album that was on screen when it was tapped. The
     * updated user is reposted so other subscribers see the new count. Any other code shows the
     * server's message, and the button again mirrors the visible photo, so a failed like can be
     * retried.
     */
    public void onEventMainThread(ZanRes msg) {
        if(msg.getCode()==1){
            albums.get(zanPosition).setIs_zan(1);
            user.setCount_zan(msg.getCount_zan());
            EventBus.getDefault().post(user);
        }else{
            T.showShort(PhotoActivity.this,msg.getMessage());
            likeButton.setSelected(albums.get(current_position).is_zan==1);
        }
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Label and icon are views, so the reset runs on the UI thread; onPostExecute also calls
        // this directly with null after a failed load.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentImageView != null) {
                    currentImageView.setImageResource(R.drawable.photo_detail_play);
                }
                // Nothing plays now, so the next tap on this button starts the clip again.
                currentImageView = null;
                // Restores the full length, e.g. a 12-second clip shows "12" plus the suffix
                // again. It is skipped when the length is 0.
                if (currentTextView != null && currentPlayPisition != -1 && user.album.get(currentPlayPisition).getVoice_length()!=0) {
                    currentTextView.setText(user.album.get(currentPlayPisition).getVoice_length() + "秒");
                }

            }
        });
    }

    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_photo;
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy so no clip keeps playing after the screen closes. A clip
        // still loading is released when it arrives.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        soundTask = null;
        super.onDestroy();
        // Unregistered after super.onDestroy, so events stop only as the screen is torn down.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(FinishMsg msg) {
        finish();
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            mp.start();
        }
    }

    public void playUrl(String videoUrl) {

        // Blank URLs and the literal text "null" start no load. A new task replaces soundTask, so
        // any load still in flight becomes stale.
        if (videoUrl != null && !videoUrl.trim().equals("") && !videoUrl.trim().equals("null")) {
            soundTask = new playSoundtask();
            soundTask.execute(videoUrl);
        }

    }

    /**
     * MediaPlayer.create prepares synchronously, so creation runs off the UI thread; the player
     * field is only touched on the UI thread. Any previous player is released first so only one
     * clip plays. Every exception is caught and printed, and a clip that fails to load gets its
     * play icon back.
     */
    public class playSoundtask extends AsyncTask<String, Void, MediaPlayer> {

        @Override
        protected void onPreExecute() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        protected MediaPlayer doInBackground(String... params) {
            try {
                String url = params[0];
                // An empty URL yields null, which onPostExecute handles as a failed load.
                if (url != null && !url.equals("")) {
                    Uri playUri = Uri.parse(url);
                    // MediaPlayer.create returns a prepared player, or null if creation fails.
                    return MediaPlayer.create(PhotoActivity.this, playUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MediaPlayer player) {
            // A clip stopped, replaced or left by a closed screen while loading is not played.
            if (this != soundTask) {
                if (player != null) {
                    player.release();
                }
            } else if (player == null) {
                // The clip could not be loaded: its button and label are reset as at its end.
                onCompletion(null);
            } else {
                // Kept in the field so a stop tap, the next load or onDestroy can release it. The
                // completion and buffering listeners are attached before start so the label
                // follows playback.
                mediaPlayer = player;
                mediaPlayer.setOnCompletionListener(PhotoActivity.this);
                mediaPlayer.setOnBufferingUpdateListener(PhotoActivity.this);
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates only while this activity's clip is actually playing and its length is
                // known.
                if (currentTextView != null && currentPlayPisition != -1 && mediaPlayer != null && mediaPlayer.isPlaying() && user.album.get(currentPlayPisition).getVoice_length()!=0) {
                    float position = mediaPlayer.getCurrentPosition();
                    float duration = mediaPlayer.getDuration();
                    // Remaining seconds are the clip length times the unplayed fraction,
                    // truncated, plus 1. For a 10-second clip at 2500 of 10000 ms: 10 × 0.75 =
                    // 7.5, truncated to 7, plus 1 gives 8. Float operands avoid integer division.
                    int rate = (int) (user.album.get(currentPlayPisition).getVoice_length() * (1 - (position / duration))) + 1;
                    currentTextView.setText(rate + "秒");
                }

            }
        });

    }

    public class MyViewPagerAdapter extends PagerAdapter {

        private ArrayList<View> mImageViewList;

        public MyViewPagerAdapter(ArrayList<View> imageViewList) {
            // The adapter holds pre-built views and reuses them instead of inflating pages.
            mImageViewList = imageViewList;
        }

        @Override
        public int getCount() {
            return mImageViewList.size() != 1 ? mImageViewList.size() : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view leaves the pager but stays in the list, so instantiateItem can re-add it
            // later.
            container.removeView(mImageViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View img = mImageViewList.get(position);
            // A view can have only one parent, so a page still attached elsewhere is detached by
            // clearing that parent before it is added here.
            ViewGroup parent = (ViewGroup) img.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            container.addView(img);
            return mImageViewList.get(position);
        }
    }

    private void prepareData() {
        imageViewList = new ArrayList<>();
        // Local copy with the same null fallback as the field, so pages and albums stay the same
        // length.
        List<Album>albums;
        if(user.album!=null){
             albums=user.album;
        }else{
            albums=new ArrayList<>();

        }
        for (int i = 0; i < albums.size(); i++) {
            // Inflated without a parent; the adapter attaches it when the page is instantiated.
            View iv = getLayoutInflater().inflate(R.layout.photo,null);
            ImageView img = (ImageView)iv.findViewById(R.id.photo_img);
            LinearLayout ll = (LinearLayout) iv.findViewById(R.id.play_container);
            ImageLoader.getInstance().displayImage(albums.get(i).url, img, MainApplication.getInstance().options);
            // The play controls show only for a non-blank voice that is not the text "null".
            // INVISIBLE keeps their space, so the layout does not shift between pages.
            if (albums.get(i).voice != null && !albums.get(i).voice.trim().equals("") && !albums.get(i).voice.trim().equals("null")) {
                ll.setVisibility(View.VISIBLE);
            } else {
                ll.setVisibility(View.INVISIBLE);
            }
            final ImageView playButton = (ImageView)iv.findViewById(R.id.button_play_sound);
            final TextView text = (TextView)iv.findViewById(R.id.voice_length);
            // A length of 0 or less leaves the label at its layout default.
            if(albums.get(i).getVoice_length()>0){
                text.setText(albums.get(i).getVoice_length()+"秒");
            }
            final int index = i;
            final List<Album> albumList = albums;
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the button that is already playing acts as stop. It resets the icon
                    // and label, stops and releases the player, and clears soundTask so a load
                    // still arriving is released rather than played.
                    if (currentImageView != null && currentImageView == playButton && currentTextView != null && currentTextView == text && currentPlayPisition != -1) {
                        currentImageView = null;
                        playButton.setImageResource(R.drawable.photo_detail_play);
                        if (user.album.get(index).getVoice_length()!=0) {
                            text.setText(user.album.get(index).getVoice_length() + "秒");
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        soundTask = null;
                    } else {
                        // Any other tap first resets the previous page's icon and label, then
                        // marks this page's controls as the current ones. playUrl's task releases
                        // the old player in onPreExecute.
                        if (currentImageView != null) {
                            currentImageView.setImageResource(R.drawable.photo_detail_play);
                        }
                        if (currentTextView != null && currentPlayPisition != -1 && user.album.get(currentPlayPisition).getVoice_length()!=0) {
                            currentTextView.setText(user.album.get(currentPlayPisition).getVoice_length() + "秒");
                        }
                        playButton.setImageResource(R.drawable.photo_detail_stop);
                        currentImageView = playButton;
                        currentTextView = text;
                        currentPlayPisition = index;
                        current_position=currentPlayPisition;
                        playUrl(albumList.get(index).voice);

                    }
                }
            });

            imageViewList.add(iv);
        }
    }

}
