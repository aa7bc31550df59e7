/*
 * Shows another user's profile: a header with their nickname, an auto-scrolling photo pager, like
 * and popularity counts, tag chips, basic-info chips and a button that opens a private chat. The
 * profile comes from the "user" extra, from the local cache, or from a network fetch whose result
 * arrives later as an OtherUser event that triggers a redraw through initData and updates the
 * local and RongIM caches. The header's more button opens an ActionSheet tagged "100"; choosing
 * report opens a second sheet tagged "101", and both sheets report back to onOtherButtonClick,
 * which picks the action by tag and button index. EventBus registration in onCreate is paired with
 * unregistration in onDestroy, and the auto-scroll runs as a chain of delayed Handler messages
 * that stops once isLoop is false.
 */
package com.obdevio.callwo.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.obdevio.callwo.EventBusModel.DeleteFriend;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.EventBusModel.OtherUser;
import com.obdevio.callwo.NetWork.VolleyHelper;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.ServiceManager;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.listener.BaseActivityInterface;
import com.obdevio.callwo.listener.OnFragmentInteractionListener;
import com.obdevio.callwo.model.Album;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.service.MyService;
import com.obdevio.callwo.service.RongIMService;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.widget.FixedSpeedScroller;
import com.obdevio.callwo.widget.MyImageView;
import com.obdevio.callwo.widget.MyViewPagerAdapter;
import com.obdevio.callwo.widget.actionsheet.ActionSheet;
import com.obdevio.callwo.widget.autowraplayout.AutoWarpLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;

/**
 * Acts as the listener for both action sheets, so one callback serves the main menu and the
 * report-reason menu.
 */
public class UserInfoActivity extends BaseFragmentActivity implements
		OnFragmentInteractionListener, ActionSheet.ActionSheetListener {

	/**
	 * Compared as a string with ids from OtherUser events and with the "currentUser" preference;
	 * filled from the user's id when only the "user" extra is given.
	 */
	public String targetId = "";
	/**
	 * Null while a profile opened by id alone is still loading; the event handlers replace it with
	 * newer data.
	 */
	public User user;

	private String[] imageDescriptions;
	private MyImageView img;
	private ArrayList<ImageView> imageViewList;
	private TextView textView;
	private Button back, more;
	private DisplayMetrics dm;
	private int width;
	/**
	 * When this is "PREVIEW" (any letter case), the more button is hidden.
	 */
	private String operation;

	private ViewPager mViewPager;
	private int previousSelectPosition = 0;
	// 是否循环的标志位
	private boolean isLoop = true;
	private FixedSpeedScroller mScroller = null;
	// 动画效果
	private Interpolator sInterpolator = new Interpolator() {

		// Quintic ease-out: t is shifted to t-1, raised to the fifth power and 1 is added, so 0
		// maps to 0, 0.5 to 0.96875 and 1 to 1.
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};
	// 使用Handler进行循环
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message advances one page and posts the next. Because isLoop is checked first,
			// a message that arrives after the flag is cleared ends the chain without posting
			// another.
			if (isLoop) {
				// 改变当前索引，当前索引加1
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				// 每隔3秒轮播一次
				handler.sendMessageDelayed(Message.obtain(), 3000);
			}
		}

	};
	/**
	 * Holds whichever remark or custom-report dialog was opened most recently.
	 */
	private AlertDialog dialog;
	MyViewPagerAdapter adapter;
	/**
	 * Picks the menu shown by the more button and, with it, how onOtherButtonClick maps button
	 * indices to actions.
	 */
	private boolean isFriend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		
		// Loading order: the "user" extra first, then the cached copy for targetId, then a network
		// fetch whose result comes back through onEventMainThread(OtherUser).
		user = (User) getIntent().getSerializableExtra("user");
		targetId = getIntent().getStringExtra("targetId");
		if (user == null) {
			user = Util.getUserInfo(UserInfoActivity.this, targetId);
			if (user != null) {
				// 10 * 60 * 1000 = 600000 ms. A cached copy older than ten minutes is still shown
				// now, but a fresh copy is also requested.
				if (System.currentTimeMillis() - user.getSavetime() > 10 * 60
						* 1000)
					VolleyHelper.getHelper(UserInfoActivity.this).getUserInfoById(Util.getUserToken(UserInfoActivity.this), targetId);
			} else {
				// With no cached copy, user stays null and the screen stays empty until the
				// fetched profile arrives.
				VolleyHelper.getHelper(UserInfoActivity.this).getUserInfoById(Util.getUserToken(UserInfoActivity.this), targetId);
			}
		}
		if (targetId == null && user != null) {
			targetId = user.getUserId() + "";
		}
		
		textView = (TextView) findViewById(R.id.header_text);
		isFriend = getIntent().getBooleanExtra("isFriend", false);
		operation = getIntent().getStringExtra("OPERATION");

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;

		back = (Button) findViewById(R.id.header_button_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back();
			}
		});

		more = (Button) findViewById(R.id.header_button_right);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The theme is set before the sheet is built so that the sheet picks up this
				// style.
				setTheme(R.style.ActionSheetStyleIOS7);
				// Friend indices are 0 remark, 1 delete, 2 report and 3 block. For anyone else
				// they are 0 report and 1 block.
				if (isFriend) {
					ActionSheet
							.createBuilder(UserInfoActivity.this,
									getSupportFragmentManager())
							.setTag("100")
							.setCancelButtonTitle("取消")
							.setOtherButtonTitles("修改备注名", "删除好友", "举报",
									"拉黑").setCancelableOnTouchOutside(true)
							.setListener(UserInfoActivity.this).show();
				} else {
					ActionSheet
							.createBuilder(UserInfoActivity.this,
									getSupportFragmentManager())
							.setTag("100").setCancelButtonTitle("取消")
							.setOtherButtonTitles("举报", "拉黑")
							.setCancelableOnTouchOutside(true)
							.setListener(UserInfoActivity.this).show();
				}
			}
		});

		if (operation != null && operation.equalsIgnoreCase("PREVIEW")) {
			more.setVisibility(View.INVISIBLE);
		} else {
			more.setVisibility(View.VISIBLE);
		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// Setting the touch listener turns auto-scrolling off at the first touch. Returning false
		// lets the pager still handle the swipe itself.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isLoop = false;
				return false;
			}
		});
		// The first advance comes after 2 s, and each later one comes 3 s after the one before.
		handler.sendMessageDelayed(Message.obtain(), 2000);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPager
				.getLayoutParams();
		params.width = width;
		// The pager is kept at a 5:4 ratio to the screen width; a width of 1080 px gives a height
		// of 864 px.
		params.height = (int) (width * 0.8f);
		mViewPager.setLayoutParams(params);

		img = (MyImageView) findViewById(R.id.userinfo_head);
		// Needs textView, img and mViewPager, which are looked up above.
		initData();
		
		boolean isfromchat = getIntent().getBooleanExtra("isFromChat", false);
		// The call row is hidden when the profile is the signed-in user's own, or when the screen
		// was opened from a chat.
		if ((targetId != null && targetId
				.equals(SPUtils.get(this, "currentUser", "")))
				|| isfromchat) {
			getAQuery().id(R.id.call_user_ll).gone();
		} else {
			getAQuery().id(R.id.call_user_ll).visible();
		}
		
		getAQuery().id(R.id.call_user)
		.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null RongContext means the IM SDK is not initialised, so no conversation can
				// be opened. Nor can one before the profile opened by id has loaded.
				if (RongContext.getInstance() == null) {
					T.showShort(UserInfoActivity.this, "无法连接服务器，请稍候再试");
				} else if (user != null) {
					Uri uri = Uri.parse("rong://"
							+ getApplicationInfo().packageName).buildUpon()
							.appendPath("conversation")
							.appendPath(Conversation.ConversationType.PRIVATE.getName().toLowerCase())
							.appendQueryParameter("targetId", user.getUser_id() + "")
							.appendQueryParameter("title",
									user.basic_info.nickname).build();
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra("user", user);
					intent.putExtra("targetUserId", user.getUser_id());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * This no-argument overload runs from onResume. Each service is looked up by class name and
	 * started only if it is not already running.
	 */
	public void startService() {
		if (!ServiceManager.isServiceRunning(this,
				"com.obdevio.callwo.service.RongIMService")) {
			Intent i = new Intent(this, RongIMService.class);
			startService(i);
		}
		if (!ServiceManager.isServiceRunning(this,
				"com.obdevio.callwo.service.MyService")) {
			Intent i = new Intent(this, MyService.class);
			startService(i);
		}
	}

	/**
	 * Does nothing while user is null. It is safe to run again when a newer profile arrives,
	 * because both chip containers are cleared before they are filled.
	 */
	public void initData() {
		if (user != null) {
			textView.setText(user.getBasic_info().getNickname());

			Utility.dip2px(this, 88.0f);
			// Exactly "男" selects the head-image options; any other gender value selects the
			// female options.
			if (user.basic_info.gender.equals("男")) {
				ImageLoader.getInstance().displayImage(user.basic_info.avstar,
						img, MainApplication.getInstance().headOptions);
			} else {
				ImageLoader.getInstance().displayImage(user.basic_info.avstar,
						img, MainApplication.getInstance().femaleHeadOptions);
			}
			// An empty or missing album is replaced by a single placeholder entry with id -1, so
			// the pager always has at least one page.
			if ((user.album == null || user.album.size() <= 0)) {
				ArrayList<Album> placeholderAlbum = new ArrayList<Album>();
				placeholderAlbum.add(new Album(-1, "drawable://2130838262"));
				user.setAlbum(placeholderAlbum);
			}
			if (user.album != null && user.album.size() > 0) {
				adapter = new MyViewPagerAdapter(this, user.album, user);
				mViewPager.setAdapter(adapter);

				// Starts near the middle of the int range, at a multiple of the album size. For a
				// size of 4, 1073741823 % 4 = 3, so the pager starts at 1073741820.
				int n = Integer.MAX_VALUE / 2 % user.album.size();
				int itemPosition = Integer.MAX_VALUE / 2 - n;
				mViewPager.setCurrentItem(itemPosition);
			}
			getAQuery().id(R.id.hits).text(user.count_renqi + "");
			getAQuery().id(R.id.up).text(user.count_zan + "");
			getAQuery().id(R.id.charm).text(user.count_meili + "");

			getAQuery().id(R.id.user_signature).text(user.basic_info.signature);
			// Only the first tag_renwu entry is shown; an empty list shows no tag.
			getAQuery().id(R.id.user_tag_text).getTextView()
					.setText(user.tag_renwu.size() > 0 ? user.tag_renwu.get(0) : "");

			AutoWarpLinearLayout interestContainer = (AutoWarpLinearLayout) getAQuery()
					.id(R.id.user_interest).getView();
			interestContainer.removeAllViews();
			for (String interest : user.tag_xingqu) {
				View interestView = this.getLayoutInflater().inflate(
						R.layout.item_user_tag_view, null);
				AQuery aq1 = new AQuery(interestView);
				aq1.id(R.id.user_tag_text).text(interest);
				interestContainer.addView(interestView);
			}

			// The chips follow this fixed order. Height and weight get "cm" and "kg" appended, and
			// the numeric values are turned into text.
			String[] basicInfo = {
					user.basic_info.age + "",
					user.basic_info.gender,
					user.basic_info.birthday,
					user.basic_info.xingzuo,
					user.basic_info.height + "cm",
					user.basic_info.weight + "kg",
					user.basic_info.city
			};
			AutoWarpLinearLayout infoContainer = (AutoWarpLinearLayout) getAQuery()
					.id(R.id.user_basic_info).getView();
			infoContainer.removeAllViews();
			for (String cur : basicInfo) {
				View infoView = this.getLayoutInflater().inflate(
						R.layout.item_user_info_view, null);
				AQuery aq1 = new AQuery(infoView);
				aq1.id(R.id.user_info_text).text(cur);
				infoContainer.addView(infoView);
			}
		}
	}
	
	/**
	 * Any sender can close this screen by posting a FinishMsg.
	 */
	public void onEventMainThread(FinishMsg event) {
		finish();
	}
	
	/**
	 * Applied only when the code is 1 and the id matches the profile on screen. Only the like
	 * count is redrawn, while the adapter and the cache get the whole new object.
	 */
	public void onEventMainThread(User event) {
		if (event.getCode() == 1) {
			if (user != null && user.getUserId() == event.getUserId()) {
				user = event;
				if (adapter != null) {
					adapter.setUser(user);
				}
				Util.saveUserInfo(UserInfoActivity.this, user);
				getAQuery().id(R.id.up).text(user.count_zan + "");
			}
		}
	}

	/**
	 * The fetched JSON is parsed into a User. The screen is redrawn only for the id on show, but
	 * the result is cached whatever its id.
	 */
	public void onEventMainThread(OtherUser event) {
		if (event.getCode() == 1) {
			Gson gson = new Gson();
			User muser = gson.fromJson(event.getValue(), User.class);
			if (targetId.equals(muser.getUserId() + "")) {
				user = muser;
				initData();
				// Updates RongIM's cached name and avatar so chats show the new profile; a null
				// avatar becomes an empty Uri.
				if (RongIM.getInstance() != null)
					RongIM.getInstance().refreshUserInfoCache(
							new UserInfo("" + user.getUserId(),
									user.basic_info.nickname,
									Uri.parse(user.basic_info.avstar != null ? user.basic_info.avstar
											: "")));
			}
			Util.saveUserInfo(UserInfoActivity.this, muser);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag ends the auto-scroll chain at its next message. Unregistering pairs
		// with the registration in onCreate.
		isLoop = false;
		EventBus.getDefault().unregister(this);
	}

	@Override
	public int getContainer() {
		return R.layout.activity_user_info;
	}

	@Override
	public int getActivityId() {
		return 9326059;
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Every action needs the loaded profile, so a tap made before it arrives does nothing.
		if (actionSheet != null && actionSheet.getTag() != null && user != null) {
			if (actionSheet.getTag().equalsIgnoreCase("100")) {
				if (isFriend) {
					switch (index) {
					// The remark dialog is built anew each time.
					case 0:
						// a fresh dialog each time, since the field is shared with the report dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						View view = getLayoutInflater().inflate(
								R.layout.editdialog, null);
						final EditText editText = (EditText) view
								.findViewById(R.id.editdialog_et);
						builder.setView(view);
						builder.setNegativeButton(
								"取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								})
								.setPositiveButton(
										"确定",
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												dialogInterface.dismiss();
												// The text is sent as typed, even when it is empty.
												String name = editText
														.getText()
														.toString();
												VolleyHelper
														.getHelper(UserInfoActivity.this)
														.editBeizhu(
																Util.getUserToken(UserInfoActivity.this),
																name,
																user.getUser_id()+"");
											}
										});
						dialog = builder.create();
						dialog.show();
						// getButton only returns the buttons after show().
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
								getResources().getColor(R.color.dialog_color));
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
								getResources().getColor(R.color.dialog_color));
						break;
					case 2:
						showActionSheetAlarm();
						break;
					case 1:
						deleteFriend();
						break;
					// Blocking shows a toast on success; a failure is ignored.
					case 3:
						getApi().setBlackList(
								user.user_id,
								new ApiAjaxCallback((BaseActivityInterface) getContext()) {
									@Override
									public void onResult(String object) {
										Utility.showToast(UserInfoActivity.this.getContext(),"已拉黑用户", true);
									}
									@Override
									public void onFail(String object) {
									}
								});
						break;
					}

				} else {
					// Index meanings for users who are not friends.
					switch (index) {
					case 0:
						showActionSheetAlarm();
						break;
					case 1:
						getApi().setBlackList(
								user.user_id,
								new ApiAjaxCallback((BaseActivityInterface) getContext()) {
									@Override
									public void onResult(String object) {
										Utility.showToast(UserInfoActivity.this.getContext(),"已拉黑用户", true);
									}
									@Override
									public void onFail(String object) {
									}
								});
						break;
					}
				}
			} else if (actionSheet.getTag().equalsIgnoreCase("101")) {
				// The reason labels follow the order of the buttons in showActionSheetAlarm. Any
				// index not listed here sends an empty reason.
				String reason = "";
				switch (index) {
				case 0:
					reason = "骚扰消息";
					break;
				case 1:
					reason = "色情相关";
					break;
				case 2:
					reason = "资料不当";
					break;
				case 3:
					reason = "盗用资料";
					break;
				case 4:
					reason = "垃圾广告";
					break;
				case 5:
					// a fresh dialog each time, since the field is shared with the remark dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View view = getLayoutInflater().inflate(
							R.layout.partial_report_reason_holder, null);
					final EditText et = (EditText) view
							.findViewById(R.id.report_reason);
					builder.setView(view);
					builder.setNegativeButton(
							"取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
									dialogInterface.dismiss();
								}
							})
							.setPositiveButton(
									"完成",
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
											String reason = String.valueOf(et
													.getText());
											reportUser(reason);
										}
									});
					dialog = builder.create();
					dialog.show();
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
							getResources().getColor(R.color.dialog_color));
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
							getResources().getColor(R.color.dialog_color));
					// Returning here stops the report from being sent with an empty reason; the
					// positive button sends it later with the typed text.
					return;
				}
				reportUser(reason);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startService();
	}

	/**
	 * Posts DeleteFriend and closes the screen right after the request is sent, without waiting
	 * for the server to reply.
	 */
	public void deleteFriend() {
		VolleyHelper.getHelper(UserInfoActivity.this)
				.deleteFriend(user.getUser_id() + "");
		
		EventBus.getDefault().post(new DeleteFriend(user.getUser_id()));
		this.finish();
	}

	/**
	 * The "101" tag sends the choice back to the report branch of onOtherButtonClick.
	 */
	private void showActionSheetAlarm() {
		ActionSheet
				.createBuilder(this, getSupportFragmentManager())
				.setTag("101")
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("骚扰消息", "色情相关", "资料不当", "盗用资料", "垃圾广告", "其他原因")
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	/**
	 * A toast confirms success; a failure is ignored.
	 */
	private void reportUser(String reason) {
		getApi().reportUser(
				user.user_id,
				reason,
				new ApiAjaxCallback((BaseActivityInterface) getContext()) {
					@Override
					public void onResult(String object) {
						Utility.showToast(UserInfoActivity.this.getContext(), "已举报用户", true);
					}

					@Override
					public void onFail(String object) {
					}
				});
	}

	/**
	 * Builds a cancelable DialogPlus with fixed header and footer layouts; the content holder,
	 * gravity, adapter and listeners come from the caller.
	 */
	private void showCompleteDialog(Holder holder, int gravity,
			BaseAdapter adapter, OnClickListener clickListener,
			OnItemClickListener itemClickListener,
			OnDismissListener dismissListener,
			OnCancelListener cancelListener, boolean expanded) {
		DialogPlus dialog = DialogPlus.newDialog(this)
				.setContentHolder(holder)
				.setHeader(R.layout.user_info_alert_header)
				.setFooter(R.layout.edit_alert_footer).setCancelable(true)
				.setGravity(gravity).setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(itemClickListener)
				.setOnDismissListener(
						dismissListener)
				.setExpanded(expanded)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

}
