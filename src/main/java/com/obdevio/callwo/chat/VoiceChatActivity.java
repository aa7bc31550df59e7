/*
 * Screen for a voice call with one target user: it shows that user's profile, plays a connect
 * sound and polls the server each second until the call ends. onCreate reads telId and targetId,
 * starts the one-second duration handler, the sound task and the polling timer, and requests the
 * profile when no cached copy exists, with the EventBus reply refreshing the UI. When a poll
 * reports the end, it shows length and diamond cost and stops polling; the cancel button, the
 * 30-minute limit and onDestroy end the call through cancelCall.
 */
package com.obdevio.callwo.chat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.EventBusModel.OtherUser;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.AES2;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatActivity extends BaseFragmentActivity {

	private int telId;
	private int targetId;
	private User user;
	private User me;
	private boolean status = true;
	/**
	 * Stays true until a poll reports the end or cancelCall succeeds; while true the cancel button
	 * stops the call, and once false it goes back.
	 */
	private boolean isCalling = true;
	/**
	 * Set only when stopCall's request succeeds, so onDestroy does not send a second cancelCall.
	 */
	private boolean isStop=false;
	MediaPlayer mediaPlayer;
	/**
	 * Counts handler ticks, about one per second, since onCreate.
	 */
	private int time = 0;
	Yue2Dialog yueDialog2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		Message message = Message.obtain();
		handler.sendMessageDelayed(message, 1000);
		new playSoundtask().execute();
		// Both extras must be numeric strings; Integer.valueOf throws on a missing or non-numeric
		// value.
		telId = Integer.valueOf(getIntent().getStringExtra("telId"));
		targetId = Integer.valueOf(getIntent().getStringExtra("targetId"));
		user = Util.getUserInfo(this, "" + targetId);
		me = Util.getUserInfo(this, (String) SPUtils.get(this,
				"currentUser", ""));
		// With no cached profile a request is sent; the reply arrives as an OtherUser event, and
		// refreshUI returns early until then.
		if (user == null) {
			VolleyHelper.getHelper(this).getUserInfoById(
					Util.getUserToken(this), "" + targetId);
		}
		refreshUI();
		getAQuery().id(R.id.cancel).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isCalling) {
					stopCall();
				} else {
					back();
				}
			}
		});
		startCheck();
	}

	/**
	 * Takes only code 1 events whose parsed user id matches targetId, so profile replies for any
	 * other user are ignored; the match is cached and shown.
	 */
	public void onEventMainThread(OtherUser event) {
		if (event.getCode() == 1) {
			Gson gson = new Gson();
			User muser = gson.fromJson(event.getValue(), User.class);
			if (muser.getUserId() == targetId) {
				this.user = muser;
				Util.saveUserInfo(this, user);
				refreshUI();
			}
		}
	}

	@Override
	protected int getContainer() {
		return R.layout.activity_voice_chat;
	}

	public void onEventMainThread(FinishMsg event) {
		finish();
	}

	protected Timer timer;

	/**
	 * Runs check() every second, starting after one second, on the Timer's background thread; the
	 * timer is cancelled when the call ends or the activity is destroyed.
	 */
	protected void startCheck() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				check();
			}
		}, 1000, 1000);
	}

	private void check() {
		getApi().checkPhone("" + telId, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				// An HTTP 200 carries an app-level code: 200 means the call has ended and value
				// holds the encrypted summary, 1003 shows Yue2Dialog, and any other code leaves
				// polling running.
				if (status.getCode() == 200) {
					try {
						String code = json.getString("code");
						String value=json.getString("value");
						Log.d("TEST", value.toString());
						if (code.equalsIgnoreCase("200")) {
							// value is AES-decrypted with AES2 and the result Base64-decoded into
							// a JSON string holding time_length and pay_zuanshi.
							String response=new String(Base64.decode(AES2.AES_Decrypt("YOUR_AES_KEY_16B", value), Base64.DEFAULT));							
							JSONObject object=new JSONObject(response);
							String length=object.getString("time_length");
							String diamond=object.getString("pay_zuanshi");
							getAQuery().id(R.id.length).text(length);
							getAQuery().id(R.id.result).visible();
							// The same pay_zuanshi amount is shown twice, with a minus sign as
							// diamonds spent and a plus sign as charm: 30 gives -30 and +30.
							getAQuery().id(R.id.diamond).text("-"+diamond);
							getAQuery().id(R.id.charm).text("+"+diamond);
							getAQuery().id(R.id.cancel).text("通话结束，点击返回");
							isCalling = false;
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
						} else if (code.equalsIgnoreCase("1003")) {
							// Polling keeps running, so every poll that returns 1003 dismisses and
							// re-shows the dialog.
							showYue2();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A non-200 HTTP status shows its message as a toast but leaves the timer
					// running.
					Utility.showToast(VoiceChatActivity.this,
							status.getMessage(), false);
					getAQuery().dismiss();
				}
				
			}
		});
	}

	/**
	 * Dismisses any current instance first, then reuses a fragment already registered under the
	 * yue2 tag or creates one, and shows it under that tag.
	 */
	public void showYue2() {
		dismissYue2();
		yueDialog2 = (Yue2Dialog) getSupportFragmentManager()
				.findFragmentByTag("yue2");
		if (yueDialog2 == null) {
			yueDialog2 = new Yue2Dialog();
		}
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		yueDialog2.show(ft, "yue2");
	}

	public void dismissYue2() {
		if (yueDialog2 != null)
			yueDialog2.dismiss();
	}
	/**
	 * Asks the server to cancel the call; only on success does it show the call-ended label, stop
	 * polling and set isStop, while a failure changes nothing and isCalling stays true.
	 */
	private void stopCall(){
		getApi().cancelCall("" + telId, new ApiAjaxCallback(this) {
			@Override
			public void onResult(String json) {
				getAQuery().id(R.id.cancel).text("通话结束，点击返回");
				isCalling = false;
				isStop=true;
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
			}
			@Override
			public void onFail(String json) {
			}
		});
	}

	/**
	 * Loads connected.mp3 from the assets and starts playback on a background thread, releasing
	 * any earlier player first; an IOException is printed and no sound plays.
	 */
	public class playSoundtask extends AsyncTask<Void, Void, String> {

		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(Void... voids) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			try {
				AssetFileDescriptor fileDescriptor = getAssets().openFd(
						"connected.mp3");
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Ticks once a second from onCreate; once time exceeds 1800 (30 * 60 ticks, roughly 30
	 * minutes) it cancels the call and finishes instead of reposting, which ends the loop.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (time > 30 * 60) {
				stopCall();
				finish();
				
			} else {
				time += 1;
				Message message = Message.obtain();
				handler.sendMessageDelayed(message, 1000);
			}

		}
	};


	private void refreshUI() {
		// the user may not be loaded yet; the UI is refreshed once it arrives
		if (user == null) {
			return;
		}
		// A gender equal to the male value shows the male badge and age field; any other value
		// shows the female ones.
		if (user.basic_info.gender.equalsIgnoreCase("男")) {
			getAQuery().id(R.id.gender_male).visible();
			getAQuery().id(R.id.gender_female).invisible();
			getAQuery().id(R.id.user_age_male).text("" + user.basic_info.age);
		} else {
			getAQuery().id(R.id.gender_male).invisible();
			getAQuery().id(R.id.gender_female).visible();
			getAQuery().id(R.id.user_age_female).text(
					"" + user.basic_info.age);
		}
		ImageView touxiang = (ImageView) getAQuery().id(R.id.user_avatar)
				.getView();
		// The avatar's default image options follow gender too: headOptions for male,
		// femaleHeadOptions otherwise.
		if (user.basic_info.gender.equals("男")) {
			ImageLoader.getInstance().displayImage(
					user.basic_info.avstar, touxiang,
					MainApplication.getInstance().headOptions);
		} else {
			ImageLoader.getInstance().displayImage(
					user.basic_info.avstar, touxiang,
					MainApplication.getInstance().femaleHeadOptions);
		}
		getAQuery().id(R.id.user_nickname).text(user.basic_info.nickname);
		getAQuery().id(R.id.user_city).text(user.basic_info.city);
		getAQuery().id(R.id.user_constellation).text(user.basic_info.xingzuo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop polling and the call-length tick before teardown.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		handler.removeCallbacksAndMessages(null);
		// Cancels the call on the server unless stopCall already succeeded; the result is ignored.
		if(!isStop){
			getApi().cancelCall("" + telId, new ApiAjaxCallback(this) {
				@Override
				public void onResult(String json) {
					
				}
				@Override
				public void onFail(String json) {
				}
			});
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Pairs with the register in onCreate, so no later event reaches the destroyed activity.
		EventBus.getDefault().unregister(this);
	}

}
