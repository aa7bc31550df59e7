/*
 * Base for fragment-based screens. Like BaseActivity, it sets the layout from getContainer and
 * lazily builds Api, AQuery, MainApplication and Navigator, and it also registers itself with
 * MainApplication and AppManager. It shows a loading dialog, a recharge-success dialog and a gift
 * dialog as DialogFragments looked up by tag, so a dialog that is still added is updated rather
 * than stacked. Gift and recharge events arrive through the two onEventMainThread methods and are
 * shown later through messages 11 and 12 on handler, posted with delays. isResume, set by onResume
 * and onPause, decides whether a delayed message may show its dialog.
 */
package com.obdevio.callwo.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.obdevio.callwo.EventBusModel.ChongZhiRes;
import com.obdevio.callwo.Fragment.LoadingDialog;
import com.obdevio.callwo.chat.GiftNotify;
import com.obdevio.callwo.chat.MissionDialog;
import com.obdevio.callwo.listener.BaseActivityInterface;
import com.obdevio.callwo.me.CHongzhiSuccessDialog;
import com.obdevio.callwo.me.CustomPayActivity;
import com.tencent.stat.StatService;

import java.util.Stack;

public abstract class BaseFragmentActivity extends FragmentActivity implements BaseActivityInterface {

	private Api api = null;
	private AQuery aQuery;
	private MainApplication app = null;
	private Navigator navigator;
	protected Stack<BaseFragment> stack;
	private LoadingDialog dialog;
	private CHongzhiSuccessDialog cHongzhiSuccessDialog;

	/**
	 * True only between onResume and onPause. The delayed handler messages and dismissChongzhi
	 * check it, so those dialogs are neither shown nor dismissed while the activity is in the
	 * background.
	 */
	private boolean isResume = false;
	/**
	 * Marks a recharge result that is waiting for its dialog. It is set by the ChongZhiRes event
	 * and cleared only once the dialog is shown.
	 */
	private boolean isNeedShow = false;
	ChongZhiRes res;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContainer());
		MainApplication.getInstance().addActivity(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		AppManager.getAppManager().addActivity(this);
		stack = new Stack<>();
	}

	protected abstract int getContainer();

	/**
	 * Only records the event, and a later event overwrites an earlier one. The dialog appears no
	 * earlier than the next onResume, with the latest count.
	 */
	public void onEventMainThread(ChongZhiRes message) {
		isNeedShow = true;
		res = message;
	}

	public void showChongzhi(int num) {
		// There are three cases. A dialog that is still added just takes the new count through
		// init, one that is found but not added is removed and replaced, and if none is found a
		// new one is created with the count under "value".
		cHongzhiSuccessDialog = (CHongzhiSuccessDialog) getSupportFragmentManager().findFragmentByTag("chongzhi");
		if (null != cHongzhiSuccessDialog) {
			if (cHongzhiSuccessDialog.isAdded()) {
				cHongzhiSuccessDialog.init(num);
			} else {
				// The removal is committed in its own transaction, before the new dialog is shown
				// under the same tag.
				getSupportFragmentManager().beginTransaction().remove(cHongzhiSuccessDialog).commit();
				cHongzhiSuccessDialog = new CHongzhiSuccessDialog();
				Bundle b = new Bundle();
				b.putInt("value", num);
				cHongzhiSuccessDialog.setArguments(b);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				cHongzhiSuccessDialog.show(ft, "chongzhi");
			}
		} else {
			cHongzhiSuccessDialog = new CHongzhiSuccessDialog();
			Bundle b = new Bundle();
			b.putInt("value", num);
			cHongzhiSuccessDialog.setArguments(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			cHongzhiSuccessDialog.show(ft, "chongzhi");
		}

	}

	public void dismissChongzhi() {
		if (isResume) {
			// Dismisses only while resumed, and only a dialog that is visible, added and not
			// already being removed.
			if (null != cHongzhiSuccessDialog && cHongzhiSuccessDialog.isVisible() && cHongzhiSuccessDialog.isAdded() && !cHongzhiSuccessDialog.isRemoving()) {
				cHongzhiSuccessDialog.dismiss();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
		if (isNeedShow && res != null) {
			Message message = Message.obtain();
			message.what = 12;
			// Shown after 2000 ms. The handler checks isResume again, so leaving sooner keeps the
			// flag and res for the next resume, whose message replaces the one still waiting.
			handler.removeMessages(12);
			handler.sendMessageDelayed(message, 2000);
		}
		StatService.onResume(this);
	}

	public void showPro(String msg) {
		// Reuses the "loading" fragment if the manager still holds one, so repeated calls do not
		// stack dialogs.
		dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("loading");
		if (null == dialog) {
			dialog = new LoadingDialog();
		}
		dialog.setMsg(msg);
		// A dialog still shown only takes the new message.
		if (!dialog.isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			dialog.show(ft, "loading");
		}
	}

	public void dismissPro() {
		if (null != dialog) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here on, delayed messages 11 and 12 skip their dialogs.
		isResume = false;
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending recharge message so it cannot fire after destruction.
		handler.removeMessages(12);
		MainApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public Api getApi() {
		if (null == api) {
			api = new Api(this);
		}
		return api;
	}

	@Override
	public AQuery getAQuery() {
		if (aQuery == null) {
			aQuery = new AQuery(this);
		}
		return aQuery;
	};

	@Override
	public void back() {
		finish();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public MainApplication getApp() {
		if (app == null) {
			app = (MainApplication) getApplication();
		}
		return app;
	}

	@Override
	public int getActivityId() {
		return 0;
	}

	@Override
	public Navigator getNavigator() {
		if (navigator == null) {
			navigator = new Navigator(this);
		}
		return navigator;
	}

	/*
	 * 11: gift notification, 12: recharge success dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 11) {
				// msg.obj carries the GiftNotify set by onEventMainThread(GiftNotify).
				OnGiftGet((GiftNotify) msg.obj);
			} else if (msg.what == 12) {
				if (isResume) {
					// Only CustomPayActivity shows the recharge dialog. Other activities keep
					// isNeedShow and res unchanged.
					if (BaseFragmentActivity.this instanceof CustomPayActivity) {
						showChongzhi(res.getNum());
						isNeedShow = false;
						res = null;
					}
				}
			}
		};
	};

	private MissionDialog missionDialog;

	public void showRemind(String url, int meili) {
		// Follows the same pattern as showChongzhi under the tag "gift", with the url under "url"
		// and the value under "value".
		missionDialog = (MissionDialog) getSupportFragmentManager().findFragmentByTag("gift");
		if (null != missionDialog) {
			if (missionDialog.isAdded()) {
				missionDialog.init(url, meili);
			} else {
				getSupportFragmentManager().beginTransaction().remove(missionDialog).commit();
				missionDialog = new MissionDialog();
				Bundle b = new Bundle();
				b.putString("url", url);
				b.putInt("value", meili);
				missionDialog.setArguments(b);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				missionDialog.show(ft, "gift");
			}
		} else {
			missionDialog = new MissionDialog();
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putInt("value", meili);
			missionDialog.setArguments(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			missionDialog.show(ft, "gift");
		}
	}

	public void dismissRemind() {
		if (null != missionDialog) {
			// Unlike dismissChongzhi, this checks neither isResume nor the dialog state. Allowing
			// state loss lets the dismiss go through after the activity state is saved.
			missionDialog.dismissAllowingStateLoss();
		}
	}

	public void OnGiftGet(GiftNotify message) {
		// A gift that arrives while the activity is paused is dropped, not kept for the next
		// resume the way a recharge is.
		if (isResume) {
			showRemind(message.getUrl(), Integer.valueOf(message.getGiftMessage().getGiftValue()));
		}
	}

	public void onEventMainThread(GiftNotify message) {
		Message message1 = Message.obtain();
		message1.what = 11;
		message1.obj = message;
		// Each gift posts its own message and nothing removes earlier ones, so gifts in quick
		// succession each reach OnGiftGet one second after their event.
		handler.sendMessageDelayed(message1, 1000);

	}
}
