/*
 * Exercises the album screens under Robolectric: taking a photo through the add cell's dialog,
 * publishing it with or without a voice clip, playing clips in the viewer, deleting, and liking
 * another user's photo. device() runs before each test. It mounts external storage, reports every
 * media source as 2000 ms long, and stores each new MediaPlayer in player[0], which playback
 * checks reset to null before a tap. The Recorder shadow makes stopping a recording write a real
 * file. Helpers chain: albumIntent signs up and reaches the album, shoot fakes the camera's
 * output, and camera returns that shot and opens the publish screen.
 */
package com.obdevio.callwo.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.Harness;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.PhotoActivity;
import com.obdevio.callwo.user.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AlbumTest.Recorder.class)
public class AlbumTest extends AppTestCase {

    /** The device's recorder: a stopped recording leaves a two-second AMR file at its output path. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // The file goes to whatever path the app gave the recorder. A 6-byte header plus 100
            // frames of 32 bytes at 20 ms each gives 2000 ms, the "2秒" the viewer shows.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes());
                for (int i = 0; i < 100; i++) {
                    out.write(0x3C); // a 12.2 kbit/s frame of 20 ms
                    // Thirty-one payload bytes follow the frame header byte, making each frame 32
                    // bytes.
                    out.write(new byte[31]);
                }
            } catch (IOException e) {
                // stop() declares no checked exception, so a write failure is rethrown unchecked
                // and fails the test.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A one-element array lets the lambdas below assign the newest player, which a plain local
     * could not.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Harness.mediaStore(null);
        // MediaInfo(2000, 0): every source lasts 2000 ms and prepares with no added delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
    }

    /**
     * Two photos from the camera, the first with a voice clip; the viewer shows them and plays the clip, again once
     * it has ended, and none after it closes.
     */
    @Test
    public void photosAreAddedWithVoiceAndViewed() {
        Activity album = openAlbum(true);
        Activity publish = camera(album);
        // A 1200 ms hold is past the one-second minimum, so the clip is kept and the prompt
        // switches to play.
        record(publish, 1200);
        assertEquals("点击播放", text(publish, R.id.record_text));
        publish.findViewById(R.id.play_button).performClick();
        assertEquals("点击停止", text(publish, R.id.record_text));
        // The album's count includes the add cell, so one published photo makes 2 cells and the
        // second makes 3.
        publishAndWait(publish, album, 2);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        publishAndWait(camera(album), album, 3);
        // the shared header's back says so; only the add cell says that it adds
        assertEquals("返回 | 我的相册 | 选择 | 添加照片 | 刷新", Harness.visibleText(album));

        // Cell 0 is the add cell, so cell 1 is the first photo, and the viewer opens at "1 of 2".
        cell(album, 1).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        Activity photos = viewer.get();
        assertEquals("1 of 2", text(photos, R.id.header_text));
        // one's own photos take no like
        assertEquals(View.GONE, photos.findViewById(R.id.header_button_right).getVisibility());
        ViewGroup pager = (ViewGroup) photos.findViewById(R.id.viewpager);
        View withVoice = pager.getChildAt(0), without = pager.getChildAt(1); // pages in album order
        assertEquals(View.VISIBLE, withVoice.findViewById(R.id.play_container).getVisibility());
        assertEquals(View.INVISIBLE, without.findViewById(R.id.play_container).getVisibility());
        assertEquals("2秒", ((TextView) withVoice.findViewById(R.id.voice_length)).getText().toString());
        // Cleared so the wait below can only pass on the player this tap creates.
        player[0] = null;
        withVoice.findViewById(R.id.button_play_sound).performClick();
        assertTrue(Harness.waitFor(() -> player[0] != null && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED));
        // The first album entry in the stored profile holds the clip, and its voice URL must be
        // what the player loaded.
        String voice = Util.getUserInfo(photos, (String) SPUtils.get(photos, "currentUser", "")).album.get(0).voice;
        assertEquals(DataSource.toDataSource(voice), shadowOf(player[0]).getDataSource());
        // played to its end, the clip plays again on the next tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        player[0] = null;
        withVoice.findViewById(R.id.button_play_sound).performClick();
        assertTrue(Harness.waitFor(() -> player[0] != null && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED));
        // closed while the clip loads again, the screen leaves no clip playing
        withVoice.findViewById(R.id.button_play_sound).performClick();
        // From here, AsyncTask work is queued in this list instead of run, so the load is still
        // pending when the viewer is destroyed.
        final List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        withVoice.findViewById(R.id.button_play_sound).performClick();
        viewer.pause().stop().destroy();
        player[0] = null;
        // The queued load runs only after destroy. The wait whose condition holds at once lets its
        // main-thread follow-up run before the check.
        background.forEach(Runnable::run);
        Harness.waitFor(() -> true);
        assertTrue(player[0] != null && shadowOf(player[0]).getState() != ShadowMediaPlayer.State.STARTED);
    }

    /** A press under a second keeps no clip: the photo is published alone. */
    @Test
    public void shortPressKeepsNoClip() {
        Activity album = openAlbum(false);
        Activity publish = camera(album);
        // A hold of 0 ms releases at once, so the prompt stays on the hold-to-record text.
        record(publish, 0);
        assertEquals("按住录音", text(publish, R.id.record_text));
        publishAndWait(publish, album, 2);
    }

    /** The system recreates the album while the camera is up: the shot still opens the publish screen. */
    @Test
    public void cameraShotSurvivesRecreation() {
        // The album is built by hand so the same controller can recreate it before the result
        // arrives.
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, albumIntent(true)).setup();
        Intent camera = shoot(album.get());
        // The result is delivered to the recreated instance, so it must still know the output path
        // the camera was told to use.
        album.recreate();
        shadowOf(album.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent publish = shadowOf(album.get()).getNextStartedActivityForResult().intent;
        assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), publish.getStringExtra("PREVIEW"));
    }

    /** Play, then stop before the player is ready: the clip does not play on. */
    @Test
    public void stopBeforePlayerIsReadyStopsPlayback() {
        Activity publish = camera(openAlbum(true));
        record(publish, 1200);
        // The load stays queued, so both taps happen before the player is prepared; the second tap
        // resets the prompt at once.
        final List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        publish.findViewById(R.id.play_button).performClick();
        publish.findViewById(R.id.play_button).performClick();
        assertEquals("点击播放", text(publish, R.id.record_text));
        player[0] = null;
        // Running the load after the stop must create a player that never starts.
        background.forEach(Runnable::run);
        Harness.waitFor(() -> true);
        assertTrue(player[0] != null && shadowOf(player[0]).getState() != ShadowMediaPlayer.State.STARTED);
    }

    /** Nothing selected is told; the selected photo goes, on the server too (the refresh asks it). */
    @Test
    public void selectedPhotosAreDeleted() {
        Activity main = Harness.open(Harness.signUp("ald" + System.nanoTime(), "secret1", true));
        // Two uploads give a three-cell album, with the add cell included.
        upload(main, 1);
        upload(main, 2);
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.me_album).performClick();
        final Activity album = Harness.open(Harness.nextStarted());
        assertTrue(count(album, 3));
        album.findViewById(R.id.header_button_right).performClick();
        Activity edit = Harness.open(Harness.nextStarted());
        edit.findViewById(R.id.delete_album).performClick();
        assertEquals("至少选择一张照片", ShadowToast.getTextOfLatestToast());
        RecyclerView list = (RecyclerView) edit.findViewById(R.id.photo_list);
        list.getChildAt(0).performClick();
        // A wait that holds at once, used so the click's effects land before the mask is read.
        Harness.waitFor(() -> true);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.album_mask).getVisibility());
        edit.findViewById(R.id.delete_album).performClick();
        // Deletion must drop a cell on the open album, and the refresh below must still find 2,
        // showing the server lost it too.
        assertTrue(Harness.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(count(album, 2));
        album.findViewById(R.id.refresh_album).performClick();
        assertTrue(Harness.waitFor(() -> album.findViewById(R.id.album_pb).getVisibility() != View.VISIBLE));
        assertTrue(count(album, 2));
    }

    /** Another user's photo, opened from the profile's pager, is liked; the profile shows the count. */
    @Test
    public void anotherUsersPhotoIsLiked() {
        Activity ownerMain = Harness.open(Harness.signUp("alo" + System.nanoTime(), "secret1", false));
        // The owner's id is read before the second sign-up replaces the stored current user.
        final String ownerId = (String) SPUtils.get(ownerMain, "currentUser", "");
        upload(ownerMain, 1);
        User owner = Util.getUserInfo(ownerMain, ownerId);
        Harness.open(Harness.signUp("alv" + System.nanoTime(), "secret1", true));
        Intent profile = new Intent(ownerMain, UserInfoActivity.class).putExtra("user", owner).putExtra("targetId", ownerId);
        final Activity info = Harness.open(profile);
        ViewPager pager = (ViewPager) info.findViewById(R.id.viewpager);
        // The pager's first page opens the owner's photo in the viewer for the second user.
        pager.getChildAt(0).performClick();
        Activity photos = Harness.open(Harness.nextStarted());
        View like = photos.findViewById(R.id.header_button_right);
        assertEquals(View.VISIBLE, like.getVisibility());
        assertFalse(like.isSelected());
        like.performClick();
        assertTrue(like.isSelected());
        // The profile screen stays open behind the viewer, and its like count is expected to
        // update to 1.
        assertTrue(Harness.waitFor(() -> "1".equals(text(info, R.id.up))));
    }

    private static Activity openAlbum(boolean male) {
        return Harness.open(albumIntent(male));
    }

    /**
     * Each call signs up a fresh user named with nanoTime. It returns the album intent unopened so
     * callers can open or build it themselves.
     */
    private static Intent albumIntent(boolean male) {
        Activity main = Harness.open(Harness.signUp("al" + System.nanoTime(), "secret1", male));
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.me_album).performClick();
        Intent intent = Harness.nextStarted();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The add cell's "拍照": the camera writes its shot where asked, and the publish screen opens on it. */
    private static Activity camera(Activity album) {
        // The output path is read before the result is delivered, so it can be compared with the
        // publish screen's PREVIEW extra.
        Intent camera = shoot(album);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
        Intent publish = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(output.getPath(), publish.getStringExtra("PREVIEW"));
        return Harness.open(publish);
    }

    /** The camera that "拍照" starts, its shot written where asked. */
    private static Intent shoot(Activity album) {
        // Cell 0 is the add cell. Its click shows a dialog, searched below for the "拍照" entry.
        cell(album, 0).performClick();
        Harness.waitFor(() -> true);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
        Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 320x240 JPEG is written at the requested path, as a camera app would before returning.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return camera;
    }

    /** Holds the record button down for ms of real time (the screen measures the press by the clock). */
    private static void record(Activity publish, final long ms) {
        View button = publish.findViewById(R.id.record_button);
        // The obtain arguments are down time, event time, action, x, y and meta state; only the
        // action matters here.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        final long down = System.currentTimeMillis();
        // Waits on the wall clock, since the screen times the press by the clock rather than by
        // event times.
        Harness.waitFor(() -> System.currentTimeMillis() - down >= ms);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void publishAndWait(Activity publish, Activity album, int cells) {
        publish.findViewById(R.id.publish_button).performClick();
        // Publishing finishes the screen at once; the album's cell count is then awaited.
        assertTrue(publish.isFinishing());
        assertTrue(count(album, cells));
    }

    /** Adds a photo the way UploadFileTask sends one, and waits for the stored profile to hold n photos. */
    private static void upload(final Activity main, final int n) {
        // One entry named "image" with a base64 bitmap, wrapped in a mutable ArrayList as
        // uploadAlbum takes it.
        HashMap<String, String> image = new HashMap<String, String>();
        image.put("name", "image");
        image.put("value", Util.bitmapToBase64(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        VolleyHelper.getHelper(main).uploadAlbum(new ArrayList<HashMap<String, String>>(Collections.singletonList(image)));
        final String id = (String) SPUtils.get(main, "currentUser", "");
        // Waits until the stored profile lists n photos, so consecutive uploads are counted one at
        // a time.
        assertTrue(Harness.waitFor(() -> Util.getUserInfo(main, id).album.size() == n));
    }

    private static boolean count(final Activity album, final int cells) {
        // Both the adapter count and the laid-out children must match, so the cells are on screen
        // before any click.
        return Harness.waitFor(() -> ((RecyclerView) album.findViewById(R.id.album_list)).getAdapter().getItemCount() == cells
                && ((RecyclerView) album.findViewById(R.id.album_list)).getChildCount() == cells);
    }

    private static View cell(Activity album, int position) {
        Harness.waitFor(() -> true);
        // getChildAt takes the laid-out index, which equals the adapter position only while the
        // list sits at its top.
        return ((RecyclerView) album.findViewById(R.id.album_list)).getChildAt(position).findViewById(R.id.album_photo);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth first and clicks every TextView with matching text, without stopping at
     * the first.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
