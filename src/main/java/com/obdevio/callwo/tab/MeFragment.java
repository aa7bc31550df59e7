/*
 * Runs the "me" tab: it shows the current user's nickname, ID, avatar and diamond balance, opens
 * other screens from taps, and lets the user replace the avatar. The avatar change is a chain: an
 * avatar tap starts an image picker (request 1101), onActivityResult resolves the picked file path
 * and starts a 1:1 crop (request 5), and the returned bitmap goes to SaveImageTask, which writes a
 * JPEG in the background and then shows and uploads it. Every step reads or writes the shared user
 * field. That field is loaded in onCreate and replaced by matching User events from EventBus,
 * which is registered in onCreate and unregistered in onDestroy.
 */
package com.obdevio.callwo.tab;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdevio.callwo.R;
import com.obdevio.callwo.WebViewActivity;
import com.obdevio.callwo.common.BaseFragment;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.me.AccountActivity;
import com.obdevio.callwo.me.AlbumActivity;
import com.obdevio.callwo.me.InviteActivity;
import com.obdevio.callwo.me.RechargeActivity;
import com.obdevio.callwo.me.SettingActivity;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.T;
import com.obdevio.callwo.tools.UploadFileTask;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.CertificationActivity;
import com.obdevio.callwo.user.EditActivity;
import com.obdevio.callwo.user.UserInfoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MeFragment extends BaseFragment {
	/**
	 * One listener is shared by seven views and picks its target screen from the tapped view's ID.
	 */
	private View.OnClickListener listener;
	/**
	 * Comes from the "user" argument, or else from the stored current user, and is swapped for
	 * newer User events with the same ID.
	 */
	private User user;
	private ImageView touxiang;
	/**
	 * Folder for the saved cropped avatars; the trailing slash lets SaveImageTask append a file
	 * name directly.
	 */
	private String root_Path = Environment.getExternalStorageDirectory()
			+ "/Miwo/bitmap/";

	public MeFragment() {

	}

	@Override
	public int getContainer() {
		return R.layout.fragment_me;
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Repeats the onCreate fallback, so the lookup is tried again if onCreate still left user
		// null.
		if (user == null) {
			user = Util.getUserInfo(getActivity(),
					(String) SPUtils.get(getActivity(), "currentUser", ""));
		}
		// The folder must exist before SaveImageTask writes its JPEG into it.
		makefolder();
		touxiang = (ImageView) view.findViewById(R.id.header_user_avatar);
		initHead();
		getAQuery().id(R.id.header_user_avatar)
				.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Request code 1101 routes the picker's result to the first branch of
						// onActivityResult.
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(photoPickerIntent, 1101);
					}
				});
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null for IDs with no screen, so the default case starts nothing.
				Intent intent = null;
				switch (v.getId()) {
					case R.id.me_recharge:
						intent = new Intent(getContext(), RechargeActivity.class);
						break;
					case R.id.me_setting:
						intent = new Intent(getContext(), SettingActivity.class);
						break;
					case R.id.user_header:
						intent = new Intent(getContext(), EditActivity.class);
						break;
					// Help builds its own intent and returns early, so it never gets the "user"
					// and "OPERATION" extras added below.
					case R.id.me_help:
						Intent intent2 = new Intent(getContext(),
								WebViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("TARGET_URL", "http://m.helpdesk.example/App/help");
						bundle.putString("TITLE", "帮助");
						intent2.putExtra("DATA", bundle);
						startActivity(intent2);
						return;
					case R.id.me_account:
						intent = new Intent(getContext(), AccountActivity.class);
						break;
					case R.id.me_album:
						intent = new Intent(getContext(), AlbumActivity.class);
						break;
					case R.id.me_invite:
						intent = new Intent(getContext(), InviteActivity.class);
						break;
					default:
						break;
				}
				// Only screens chosen through the intent variable get the user and the "EDIT"
				// operation.
				if (intent != null) {
					intent.putExtra("user", user);
					intent.putExtra("OPERATION", "EDIT");
					startActivity(intent);
				}
			}
		};
		getAQuery().id(R.id.me_account).clicked(listener);
		getAQuery().id(R.id.me_album).clicked(listener);
		getAQuery().id(R.id.me_recharge).clicked(listener);
		getAQuery().id(R.id.me_setting).clicked(listener);
		getAQuery().id(R.id.me_help).clicked(listener);
		getAQuery().id(R.id.user_header).clicked(listener);
		getAQuery().id(R.id.me_invite).clicked(listener);
		// Runs after touxiang is assigned, because initData loads the avatar into it.
		initData();
		return view;
	}


	/**
	 * Fills the header from user; it does nothing when user or its basic_info is null, and it is
	 * called again whenever a matching User event arrives.
	 */
	public void initData() {
		if (user != null && user.basic_info != null) {
			getAQuery().id(R.id.header_user_nickname)
					.text(user.basic_info.nickname);
			getAQuery().id(R.id.header_user_id).text("ID: "
					+ String.valueOf(user.user_id));
			// The gender string chooses which of the two display option sets (headOptions or
			// femaleHeadOptions) the avatar is loaded with.
			if (user.basic_info.gender.equals("男")) {
				ImageLoader.getInstance().displayImage(user.basic_info.avstar,
						touxiang, MainApplication.getInstance().headOptions);
			} else {
				ImageLoader.getInstance().displayImage(user.basic_info.avstar,
						touxiang, MainApplication.getInstance().femaleHeadOptions);
			}
			getAQuery().id(R.id.user_diamond_balance)
					.text(String.valueOf(user.remaining_zuanshi));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// The caller's "user" argument takes priority over the stored current user.
		user = (User) getArguments().getSerializable("user");
		if (user == null) {
			user = Util.getUserInfo(getActivity(),
					(String) SPUtils.get(getActivity(), "currentUser", ""));
		}
	}

	/**
	 * EventBus delivers posted User objects here on the main thread. Only an event with code 1 for
	 * the same user ID replaces user and redraws the header. initHead is not re-run, so the
	 * navigator's right button keeps its earlier state.
	 */
	public void onEventMainThread(User event) {
		if(event != null) {
			if (event.getCode() == 1) {
				if (user.getUserId() == event.getUser_id()) {
					user = event;
					initData();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * mkdirs also creates any missing parent folders; its result is not checked.
	 */
	public void makefolder() {
		File file = new File(root_Path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * The left button always opens a preview of the user. The right button is hidden when the
	 * gender is "男" or when is_verify is 1; otherwise it opens certification. If no user is
	 * loaded, the right button is left as it was.
	 */
	public void initHead() {
		getNavigator()
				.setLeftButton("预览", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), UserInfoActivity.class);
						intent.putExtra("user", user);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("OPERATION", "PREVIEW");
						startActivity(intent);

					}
				}).setTitle(getString(R.string.tab_me));

		if (user != null && user.basic_info != null) {
			if (user.basic_info.gender.equals("男")) {
				getNavigator().setRightButton(false);
			} else {
				if (user.is_verify == 1) {
					getNavigator().setRightButton(false);
				} else {
					getNavigator().setRightButton("认证", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(),
									CertificationActivity.class);
							intent.putExtra("user", user);
							startActivity(intent);
						}
					});
				}
			}

		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two flows end here: 1101 comes from the image picker and 5 comes from the crop screen
		// started by startPhotoZoom.
		if (requestCode == 1101) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {

					ContentResolver cr = getActivity().getContentResolver();
					String[] filePathColumn = {MediaStore.Images.Media._ID,
							MediaStore.Images.Media.TITLE,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.MIME_TYPE,
							MediaStore.Images.Media.SIZE};
					// Looks up the picked content URI in the media store; of the requested columns
					// only DATA, the file path, is used below.
					Cursor cur = cr.query(uri, filePathColumn, null, null, null);
					if (cur != null && cur.moveToFirst()) {
						cur.getInt(cur
								.getColumnIndex(MediaStore.Images.Media._ID));
						String path = cur
								.getString(cur
										.getColumnIndex(MediaStore.Images.Media.DATA));
						// Holds the original file path until onPostExecute replaces it with the
						// saved crop's path.
						user.basic_info.avstar = path;
						if (path != null) {
							// The crop action is given a file URI built from the resolved path
							// rather than the picker's content URI.
							startPhotoZoom(Uri.fromFile(new File(path)));
						} else {
							T.showShort(getActivity(), "图片不存在");
						}
						cur.close();
					} else {
						if (cur != null) {
							cur.close();
						}
						T.showShort(getActivity(), "图片不存在");
					}
				} else {
					T.showShort(getActivity(), "图片不存在");
				}
			}

		} else if (requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// Because startPhotoZoom sets return-data, the cropped bitmap comes back
						// inline under the "data" extra.
						Bitmap bitmap = extras.getParcelable("data");
						if (bitmap != null) {
							new SaveImageTask().execute(bitmap);
						}
					} else {
						T.showShort(getActivity(), "图片不存在");
					}
				} else {
					T.showShort(getActivity(), "图片不存在");
				}
			}
		}
	}

	/**
	 * As an inner class, the task reads root_Path and writes to the enclosing fragment's user and
	 * touxiang.
	 */
	public class SaveImageTask extends AsyncTask<Bitmap, Void, String> {

		@Override
		protected String doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			// The file is named by the current millisecond time, so a time value of 123456 gives
			// root_Path + "123456.jpg", and each save gets its own file.
			File newfile = new File(root_Path + System.currentTimeMillis()
					+ ".jpg");
			OutputStream out;
			try {
				out = new BufferedOutputStream(new FileOutputStream(newfile));
				// Writes the bitmap as a JPEG at quality 75.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				out.flush();
				out.close();
				return newfile.getPath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An empty string marks a failed write, and onPostExecute skips all its work for it.
			return "";
		}

		@Override
		protected void onPostExecute(String path) {
			super.onPostExecute(path);
			if (!path.equals("")) {
				user.basic_info.avstar = path;
				if (user.basic_info.gender.equals("男")) {
					// Uri.decode turns percent escapes in the file URI string back into plain
					// characters before the loader gets the URI.
					ImageLoader.getInstance().displayImage(
							Uri.decode(Uri.fromFile(new File(path)).toString()),
							touxiang,
							MainApplication.getInstance().headOptions);
				} else {
					ImageLoader.getInstance().displayImage(
							Uri.decode(Uri.fromFile(new File(path)).toString()),
							touxiang,
							MainApplication.getInstance().femaleHeadOptions);
				}

				ArrayList<String> paths = new ArrayList<String>();
				paths.add(path);
				// The upload task receives a one-element list holding the new file, tagged
				// "touxiang".
				new UploadFileTask(getActivity(), "touxiang").execute(paths);
			}
		}

	}

	/**
	 * Asks a crop activity for a square crop scaled to 200 by 200 pixels, returned as a bitmap in
	 * the result extras, under request code 5.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 5);

	}
}
