/*
 * Edits the basic profile of the User passed in the "user" intent extra. Nickname uses an
 * AlertDialog; birthday, height, weight and city use bottom DialogPlus wheel pickers; signature,
 * tag and interests open separate activities for a result. A picker or dialog edit writes into
 * user.basic_info first, then sends the whole user as JSON through updateProfile. The server reply
 * is parsed into a User and posted on EventBus. onEventMainThread accepts that User when its code
 * is 1 and the id matches, saves it with Util.saveUserInfo and redraws. Province and city lists
 * are loaded once per application from the local database by GetCitiesTask and cached on
 * MainApplication, together with the selected province and city positions.
 */
package com.obdevio.callwo.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.City;
import com.obdevio.callwo.model.Provence;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.DbHelper;
import com.obdevio.callwo.tools.DbTools;
import com.obdevio.callwo.tools.Util;
import com.obdevio.callwo.user.adapter.BirthdayAdapter;
import com.obdevio.callwo.user.adapter.CityAdapter;
import com.obdevio.callwo.user.adapter.NumberAdapter;
import com.obdevio.callwo.widget.wheelview.AreasWheel;
import com.obdevio.callwo.widget.wheelview.DateSelectorWheelView;
import com.obdevio.callwo.widget.wheelview.WheelView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新用户资料更新页面
 */
public class EditActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Nickname dialog, built on first use and reused afterwards, so its EditText keeps whatever
	 * was typed last time.
	 */
	private AlertDialog dialog;
	private DbHelper helper;
	private SQLiteDatabase db;

	/**
	 * Null until the cache or GetCitiesTask supplies it; the city row opens its picker only when
	 * this is non-empty.
	 */
	private ArrayList<Provence> provences;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);
		// refreshUI dereferences basic_info, tag_renwu and tag_xingqu, so the passed user must
		// carry all three.
		user = (User)getIntent().getSerializableExtra("user");

		getNavigator()
				.setBackspaceOn()
				.setRightButton(false)
				.setTitle(getString(R.string.title_activity_edit));

		helper = DbHelper.getHelper(this);
		// Writable handle is used by GetCitiesTask to read the province and city tables.
		db = helper.getWritableDatabase();

		refreshUI();

		getAQuery().id(R.id.user_nickname_container).clicked(this);
		getAQuery().id(R.id.user_gender_container).clicked(this);
		getAQuery().id(R.id.user_birthday_container).clicked(this);
		getAQuery().id(R.id.user_height_container).clicked(this);
		getAQuery().id(R.id.user_weight_container).clicked(this);
		getAQuery().id(R.id.user_city_container).clicked(this);
		getAQuery().id(R.id.user_tag_button).clicked(this);
		getAQuery().id(R.id.user_interest_button).clicked(this);
		getAQuery().id(R.id.user_signature_button).clicked(this);
		
		// When the application-wide cache already holds provinces, they are reused and no database
		// query runs.
		if(MainApplication.getInstance().getProvences() == null) {
			new GetCitiesTask().execute();
		} else {
			provences = MainApplication.getInstance().getProvences();
			getAQuery().id(R.id.user_city).text(user.basic_info.city);
		}

	}

	@Override
	protected int getContainer() {
		return R.layout.activity_edit;
	}

	private void refreshUI() {
		getAQuery().id(R.id.user_nickname).text(user.basic_info.nickname);
		getAQuery().id(R.id.user_gender).text(user.basic_info.gender);
		getAQuery().id(R.id.user_birthday).text(user.basic_info.birthday);
		// Numbers get a unit suffix, e.g. height 170 is shown as "170cm".
		getAQuery().id(R.id.user_height).text(user.basic_info.height + "cm");
		getAQuery().id(R.id.user_weight).text(user.basic_info.weight + "kg");
		getAQuery().id(R.id.user_city).text(user.basic_info.city);
		getAQuery().id(R.id.user_signature).text(user.basic_info.signature);

		// Only the first tag is shown; with an empty list the tag label keeps its layout text.
		if (user.tag_renwu.size() > 0) {
			getAQuery().id(R.id.user_tag).text(user.tag_renwu.get(0));
		}

		// Interests are joined with "、", e.g. two interests become "A、B".
		getAQuery().id(R.id.user_interest).text(Utility.join(user.tag_xingqu.toArray(), "、"));
	}

	@Override
	public void onClick(final View view) {
		int id = view.getId();
		// The bundle is built on every click but is used only by the three cases that start
		// another activity.
		Bundle b = new Bundle();
		b.putSerializable("USER", user);
		switch (id) {

			case R.id.user_nickname_container:
				if (dialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View v = getLayoutInflater().inflate(R.layout.editdialog, null);
					final EditText editText = (EditText) v.findViewById(R.id.editdialog_et);
					TextView title = (TextView) v.findViewById(R.id.editdialog_tv);
					title.setText("输入昵称");
					builder.setView(v);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							String nickname = editText.getText().toString();

							// The local user is changed before the request; onFail is empty, so
							// after a failed request the local nickname stays changed and the
							// server copy does not.
							user.basic_info.nickname = nickname;

							getApi().updateProfile(Utility.getUserJSON(user),new ApiAjaxCallback<JSONObject>(EditActivity.this) {
								@Override
								public void onResult(String object) {
									try {
										JSONObject json = new JSONObject(object);
										User u = User.initiateFromJSONObject(json);
										// The chat library's user cache is refreshed so the new
										// nickname appears there; a null avatar becomes "" before
										// Uri.parse.
										if (RongIM.getInstance() != null) {
											RongIM.getInstance().refreshUserInfoCache(
													new UserInfo(
													"" + u.getUserId(),
													u.basic_info.nickname, Uri.parse(u.basic_info.avstar!=null?u.basic_info.avstar:"")));
										}

										// The posted User reaches this activity's own handler
										// (save and redraw) and any other registered screen, such
										// as CertificationActivity.
										EventBus.getDefault().post(u);
									} catch (JSONException e) {
										// Only JSONException is caught here, while the picker
										// cases catch any Exception.
										e.printStackTrace();
									}

									EditActivity.this.dialog.dismiss();
								}

								@Override
								public void onFail(String object) {

								}
							});
						}
					});
					dialog = builder.create();
				}
				dialog.show();
				// AlertDialog creates its buttons only once shown, so coloring must follow show().
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_color));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_color));
				break;
			case R.id.user_birthday_container:

				// The adapter is seeded with the current birthday, and its first view becomes the
				// dialog content.
				BirthdayAdapter adapter = new BirthdayAdapter(this, user.basic_info.birthday);
				Holder holder1 = new ViewHolder(adapter.getView(0, null, null));
				// The confirm handler dismisses only after a successful reply, so a failed request
				// leaves the picker open; the dismiss listener then redraws from the local user.
				showBottomDialog(holder1, Gravity.BOTTOM, adapter, new com.orhanobut.dialogplus.OnClickListener() {
					@Override
					public void onClick(DialogPlus dialog, View view) {
						int id = view.getId();
                        if (id == R.id.footer_close_button) {
                        	dialog.dismiss();
                        } else if (id == R.id.footer_confirm_button) {
                        	// holder1 is captured so the confirm handler can find the date wheel
                        	// inside the inflated content.
                        	DateSelectorWheelView datePicker = (DateSelectorWheelView)holder1.getInflatedView().findViewById(R.id.datePicker);
                    		user.basic_info.birthday = datePicker.getSelectedDate();
                    		
                    		getApi().updateProfile(Utility.getUserJSON(user),new ApiAjaxCallback<JSONObject>(EditActivity.this) {
    							@Override
    							public void onResult(String object) {
    								try {
    									JSONObject json = new JSONObject(object);
    									User u = User.initiateFromJSONObject(json);
    									EventBus.getDefault().post(u);
    								} catch (Exception e) {
    									e.printStackTrace();
    								}

									dialog.dismiss();
    							}

    							@Override
    							public void onFail(String object) {}
    						});
                        }
					}
				}, null, new OnDismissListener() {
					@Override
					public void onDismiss(DialogPlus dialog) {
						refreshUI();
					}
				}, null);
				break;
			case R.id.user_height_container:
				
				// Height wheel covers 145 to 200 cm, with index 0 meaning 145.
				NumberAdapter adapter2 = new NumberAdapter(this, user.basic_info.height, 145, 200, "%d cm");
				Holder holder2 = new ViewHolder(adapter2.getView(0, null, null));
				showBottomDialog(holder2, Gravity.BOTTOM, adapter2, new com.orhanobut.dialogplus.OnClickListener() {
					@Override
					public void onClick(DialogPlus dialog, View view) {
						int id = view.getId();
                        if (id == R.id.footer_close_button) {
                        	dialog.dismiss();
                        } else if (id == R.id.footer_confirm_button) {
                        	WheelView numberPicker = (WheelView)holder2.getInflatedView().findViewById(R.id.numberPicker);
                    		// The offset must equal the minimum given to the adapter: index 25
                    		// gives 25 + 145 = 170 cm.
                    		user.basic_info.height = numberPicker.getCurrentItem()+145;
                    		
                    		getApi().updateProfile(Utility.getUserJSON(user),new ApiAjaxCallback<JSONObject>(EditActivity.this) {
    							@Override
    							public void onResult(String object) {
    								try {
    									JSONObject json = new JSONObject(object);
    									User u = User.initiateFromJSONObject(json);
    									EventBus.getDefault().post(u);
    								} catch (Exception e) {
    									e.printStackTrace();
    								}

									dialog.dismiss();
    							}

    							@Override
    							public void onFail(String object) {}
    						});
                        }
					}
				}, null, new OnDismissListener() {
					@Override
					public void onDismiss(DialogPlus dialog) {
						refreshUI();
					}
				}, null);
				break;
			case R.id.user_weight_container:
				
				// Weight wheel covers 30 to 120 kg, with index 0 meaning 30.
				BaseAdapter adapter3 = new NumberAdapter(this, user.basic_info.weight, 30, 120, "%d Kg");
				Holder holder3 = new ViewHolder(adapter3.getView(0, null, null));
				showBottomDialog(holder3, Gravity.BOTTOM, adapter3, new OnClickListener() {
					@Override
					public void onClick(DialogPlus dialog, View view) {
						int id = view.getId();
                        if (id == R.id.footer_close_button) {
                        	dialog.dismiss();
                        } else if (id == R.id.footer_confirm_button) {
                        	WheelView numberPicker = (WheelView)holder3.getInflatedView().findViewById(R.id.numberPicker);
                    		// Same offset rule as height: index 40 gives 40 + 30 = 70 kg.
                    		user.basic_info.weight = numberPicker.getCurrentItem()+30;
                    		getApi().updateProfile(Utility.getUserJSON(user),new ApiAjaxCallback<JSONObject>(EditActivity.this) {
    							@Override
    							public void onResult(String object) {
    								try {
    									JSONObject json = new JSONObject(object);
    									User u = User.initiateFromJSONObject(json);
    									EventBus.getDefault().post(u);
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
    
									dialog.dismiss();
    							}
    
    							@Override
    							public void onFail(String object) {}
    						});
                        }
					}
				}, null, new OnDismissListener() {
					@Override
					public void onDismiss(DialogPlus dialog) {
						refreshUI();
					}
				}, null);
				break;
			case R.id.user_city_container:
				// Until provinces are loaded (GetCitiesTask still running) or if none exist,
				// tapping the city row does nothing.
				if(provences != null && provences.size() > 0) {
					
					// The adapter receives the cached province and city positions so the wheel
					// opens on the last known selection.
					BaseAdapter adapter4 = new CityAdapter(this, provences, user.basic_info.city, MainApplication.getInstance().getPid(), MainApplication.getInstance().getCid());
					Holder holder4 = new ViewHolder(adapter4.getView(0, null, null));
					showBottomDialog(holder4, Gravity.BOTTOM, adapter4, new OnClickListener() {
						
						@Override
						public void onClick(DialogPlus dialog, View view) {
							int id = view.getId();
	                        if (id == R.id.footer_close_button) {
	                        	dialog.dismiss();
	                        } else if (id == R.id.footer_confirm_button) {
	                        	AreasWheel cityPicker = (AreasWheel)holder4.getInflatedView().findViewById(R.id.cityPicker);
	                        	Log.d("TEST", cityPicker.getArea());
	                        	// The chosen city and its positions are stored on MainApplication
	                        	// so the next opening starts there. The label is set directly
	                        	// because this dialog's dismiss listener does not redraw.
	                        	user.basic_info.city = cityPicker.getCity();
	                        	MainApplication.getInstance().setCid(cityPicker.getCityPosition());
	                        	MainApplication.getInstance().setPid(cityPicker.getProvencePosition());
	                        	MainApplication.getInstance().setProvenceName(cityPicker.getProvince());
	                    		getAQuery().id(R.id.user_city).text(cityPicker.getCity());
	                    		getApi().updateProfile(Utility.getUserJSON(user),new ApiAjaxCallback<JSONObject>(EditActivity.this) {
	    							@Override
	    							public void onResult(String object) {
	    								try {
	    									JSONObject json = new JSONObject(object);
	    									User u = User.initiateFromJSONObject(json);
	    									EventBus.getDefault().post(u);
	    								} catch (Exception e) {
	    									e.printStackTrace();
	    								}
	    
										dialog.dismiss();
	    							}
	    
	    							@Override
	    							public void onFail(String object) {}
	    						});
	                        }
						}
					}, null, new OnDismissListener() {
						@Override
						public void onDismiss(DialogPlus dialog) {
						}
					}, null);
				}
				break;
			case R.id.user_signature_button:
				Intent intent = new Intent(this, SignatureActivity.class);
				intent.putExtra("DATA", b);
				// The three result screens use request codes 3, 2 and 1, but onActivityResult does
				// not check which one returned.
				startActivityForResult(intent, 3);
				break;
			case R.id.user_tag_button:
				Intent intent2 = new Intent(this, TagActivity.class);
				intent2.putExtra("DATA", b);
				startActivityForResult(intent2, 2);
				break;
			case R.id.user_interest_button:
				Intent intent3 = new Intent(this, InterestActivity.class);
				intent3.putExtra("DATA", b);
				startActivityForResult(intent3, 1);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK shows the same toast and redraws from the current user field, whatever the
		// request code.
		if (resultCode == RESULT_OK) {
			Utility.showToast(this, "修改成功", true);
			refreshUI();
		}
	}

	/**
	 * 完整的Dialog @param holder @param gravity @param adapter @param
	 * clickListener @param itemClickListener @param dismissListener @param
	 * cancelListener @param expanded
	 */
	private void showCompleteDialog(Holder holder, int gravity,
			BaseAdapter adapter, com.orhanobut.dialogplus.OnClickListener clickListener,
			OnItemClickListener itemClickListener, OnDismissListener dismissListener,
			OnCancelListener cancelListener, boolean expanded) {
		// Unlike showBottomDialog, this adds a footer layout and lets the caller choose the
		// expanded state.
		DialogPlus dialog = DialogPlus.newDialog(this)
				.setContentHolder(holder)
				.setHeader(R.layout.edit_alert_header)
				.setFooter(R.layout.edit_alert_footer)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(itemClickListener)
				.setOnDismissListener(dismissListener)
				.setExpanded(expanded)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * 底部的Dialog @param holder @param gravity @param adapter @param
	 * clickListener @param itemClickListener @param dismissListener @param
	 * cancelListener
	 */
	private void showBottomDialog(Holder holder, int gravity,
			BaseAdapter adapter, com.orhanobut.dialogplus.OnClickListener clickListener,
			OnItemClickListener itemClickListener, OnDismissListener dismissListener,
			OnCancelListener cancelListener) {
		// Uses only a header layout and is never expanded; all four wheel pickers are shown
		// through it.
		DialogPlus dialog = DialogPlus.newDialog(this).setContentHolder(holder)
				.setHeader(R.layout.edit_confirm_header)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(itemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.setExpanded(false)
				.create();
		dialog.show();
	}

	/**
	 * Loads provinces with their cities and caches them application-wide. It then searches for the
	 * first city whose name equals the user's city and records its province index, city index and
	 * province name.
	 */
	public class GetCitiesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// A local list: the field is set in onPostExecute, once the user's city is matched, so
			// the city row opens the picker only at the matched position.
			ArrayList<Provence> provences = DbTools.getProvenceWithCitys(db);
			MainApplication.getInstance().setProvences(provences);
			boolean isFind = false;
			for(int i=0, length=provences.size();i < length; i++) {
				ArrayList<City> citys = provences.get(i).getCities();
				for (int j = 0, lngth = citys.size(); j < lngth; j++) {
					// Matching is exact string equality, and the loop calls equals on the city
					// name, so a null user city simply matches nothing.
					if (citys.get(j).getCityName().equals(user.basic_info.city)) {
						MainApplication.getInstance().setPid(i);
						MainApplication.getInstance().setCid(j);
						MainApplication.getInstance().setProvenceName(provences.get(i).getProvenceName());
						isFind = true;
						break;
					}
				}
				// Stops the outer loop too, so the first matching city wins if names repeat across
				// provinces.
				if (isFind) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The field is read back from the cache on the UI thread.
			provences = MainApplication.getInstance().getProvences();

			// The user's city is shown only when both positions differ from -1; otherwise a fixed
			// placeholder name is shown.
			if(MainApplication.getInstance().getCid() != -1 && MainApplication.getInstance().getPid() != -1 ) {
            	getAQuery().id(R.id.user_city).text(user.basic_info.city);
            } else {
            	getAQuery().id(R.id.user_city).text("火星");
            }
		}
	}

	public void onEventMainThread(User u) {
		if (u == null) return;
		// Only a successful reply (code 1) for this same user replaces the held copy, and that
		// copy is also persisted locally before redrawing.
		if (u.getCode() == 1 && u.getUserId() == user.getUserId()) {
			user = u;
			Util.saveUserInfo(this, user);
			refreshUI();
		}
	}

	public void onEventMainThread(FinishMsg msg) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Paired with the registration in onCreate so no events reach this activity after it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
}
