/*
 * In onCreate it stores the instance, configures ImageLoader and builds four display-option sets,
 * then initialises RongIM and registers the two custom message types and their item templates.
 * Activities are tracked in a plain list through addActivity and removeActivity, which
 * isMainExists scans. The province list and the pid, cid and provenceName fields are held only in
 * memory, for any screen to read back.
 */
package com.obdevio.callwo.common;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obdevio.callwo.MainActivity;
import com.obdevio.callwo.R;
import com.obdevio.callwo.chat.message.CallMessage;
import com.obdevio.callwo.chat.message.GiftMessage;
import com.obdevio.callwo.chat.provider.CallMessageItemProvider;
import com.obdevio.callwo.chat.provider.GiftMessageItemProvider;
import com.obdevio.callwo.model.Provence;
import com.tencent.mm.sdk.openapi.IWXAPI;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the image loader and the IM kit, keeps the list of open activities and caches the
 * province/city data and selection of the profile editor.
 */
public class MainApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MainApplication instance;

	/**
	 * Created by InviteActivity on its first visit.
	 */
	public static IWXAPI WXapi;

	/**
	 * Id of the user whose chat is open, "" when none.
	 */
	public static String currentUserId = "";

	/**
	 * Avatar options with the male (headOptions) or female (femaleHeadOptions) fallback image.
	 */
	public DisplayImageOptions headOptions;
	public DisplayImageOptions femaleHeadOptions;
	public DisplayImageOptions options;
	public DisplayImageOptions picOptions;

	/**
	 * Strong references: an activity stays listed, and in memory, until removeActivity is called
	 * for it.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	private ArrayList<Provence> provences;
	/**
	 * pid and cid stay -1 until a selection is stored.
	 */
	private int pid = -1;
	private int cid = -1;
	private String provenceName;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader();
		RongIM.init(this);
		RongIM.registerMessageType(GiftMessage.class);
		RongIM.registerMessageType(CallMessage.class);
		RongIM.registerMessageTemplate(new GiftMessageItemProvider());
		RongIM.registerMessageTemplate(new CallMessageItemProvider());
	}

	private void initImageLoader() {
		// NORM_PRIORITY - 2 is priority 3, so decoding yields to the UI thread. LIFO loads the
		// most recently requested images first. denyCacheImageMultipleSizesInMemory keeps a single
		// size per URL in the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Done once here, before any activity can ask ImageLoader to display an image.
		ImageLoader.getInstance().init(config);

		// The fallback drawable is shown while loading, for an empty URI and on failure alike.
		headOptions = avatarOptions(R.drawable.milan);
		femaleHeadOptions = avatarOptions(R.drawable.xueba);
		// RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory at
		// the cost of alpha. considerExifParams applies the photo's EXIF rotation.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_default)
				.showImageForEmptyUri(R.drawable.image_default)
				.showImageOnFail(R.drawable.image_default)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Same as options, but the target view is cleared first, so a reused view does not show
		// its previous image while the new one loads.
		picOptions = new DisplayImageOptions.Builder().cloneFrom(options)
				.resetViewBeforeLoading(true).build();
	}

	private DisplayImageOptions avatarOptions(int fallback) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(fallback)
				.showImageForEmptyUri(fallback)
				.showImageOnFail(fallback)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		// Matches by equals, and removes nothing when the activity was never added.
		activities.remove(activity);
	}

	/**
	 * True while a MainActivity is open (it registers through BaseFragmentActivity).
	 */
	public boolean isMainExists() {
		for (Activity activity : activities) {
			// isFinishing skips an activity that has called finish but has not yet been removed
			// from the list.
			if (activity instanceof MainActivity && !activity.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<Provence> getProvences() {
		return provences;
	}

	public void setProvences(ArrayList<Provence> provences) {
		this.provences = provences;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setProvenceName(String provenceName) {
		this.provenceName = provenceName;
	}
}
