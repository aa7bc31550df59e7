/*
 * Lets the user pick one tag from server-supplied lists grouped into categories, two of which are
 * shown by the tag_male and tag_female buttons. onCreate fetches the categories into data and
 * first shows the one matched by the tag_male branch. Each button click rebuilds the tag container
 * from its matching category. Tapping a tag makes it currentTag and highlights only that tag. The
 * right navigation button replaces tag_renwu with that single tag, sends the profile, and on reply
 * posts the parsed User and closes. A FinishMsg also closes the screen while it is registered.
 */
package com.obdevio.callwo.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.widget.autowraplayout.AutoWarpLinearLayout;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 用户TAG选择
 *
 */
public class TagActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Null until the fetch succeeds, so the category buttons do nothing before then.
	 */
	private JSONArray data = null;
	private AutoWarpLinearLayout layout;
	private User user;
	/**
	 * Tags already added by addTag, so each is added once.
	 */
	private Set<String> selectedTags = null;
    /**
     * Empty when the user has no tag, so no tag starts highlighted.
     */
    private String currentTag="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
		user = (User) getIntent().getBundleExtra("DATA").getSerializable("USER");
		selectedTags = new HashSet<String>();
		layout = (AutoWarpLinearLayout) getAQuery().id(R.id.tag_container).getView();
		// The user's first existing tag starts as the selection.
		if(user.getTag_renwu()!=null&&user.getTag_renwu().size()>0){
			currentTag=user.getTag_renwu().get(0);
		}
		getApi().getUserTag(new ApiAjaxCallback<JSONArray>(this) {
			@Override
			public void onResult(String result) {
				try {
					JSONArray data = new JSONArray(result);
					TagActivity.this.data = data;
					int count = data.length();
					// Each category is parsed inside its own try, so a malformed category is
					// skipped and the rest are still read.
					for (int i = 0; i < count; i++) {
						try {
							JSONObject cat = TagActivity.this.data.getJSONObject(i);
							if(cat.getString("category_title").equalsIgnoreCase("男生")){
							// The container is cleared only when a matching category is found; if
							// several titles match, only the last one's tags remain.
							clearContainer();
							JSONArray tagArray = cat.getJSONArray("tags");
							int total = tagArray.length();
							for (int cur = 0; cur < total; cur++) {
								addTagToContainer(tagArray.getString(cur));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String result) {

			}
		});
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_tag)).setRightButton("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear then add leaves exactly one tag, which is "" if the user had none and
				// picked none.
				user.tag_renwu.clear();
				user.tag_renwu.add(currentTag);
				getApi().updateProfile(Utility.getUserJSON(user), new ApiAjaxCallback<JSONObject>(TagActivity.this) {
					@Override
					public void onResult(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// Subscribers get the user parsed from the reply; a reply that is not
							// JSON leaves the screen open.
							User user = User.initiateFromJSONObject(object);
							EventBus.getDefault().post(user);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(String result) {

					}
				});
			}
		});
		(getAQuery().id(R.id.tag_male)).clicked(this);
		(getAQuery().id(R.id.tag_female)).clicked(this);
	}

	@Override
	protected int getContainer() {
		return R.layout.activity_tag;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The same rebuild as the initial load, repeated over the stored data without a new
		// request.
		if (id == R.id.tag_male) {
			if(data!=null){
				//遍历Json数组
				int count = data.length();
				for (int i = 0; i < count; i++) {
					try {
						//i是索引
						JSONObject cat = data.getJSONObject(i);
						if(cat.getString("category_title").equalsIgnoreCase("男生")){
							clearContainer();
						JSONArray tagArray = cat.getJSONArray("tags");
						int total = tagArray.length();
						for (int cur = 0; cur < total; cur++) {
							addTagToContainer(tagArray.getString(cur));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (id == R.id.tag_female) {
			if(data!=null){
				//遍历Json数组
				int count = data.length();
				for (int i = 0; i < count; i++) {
					try {
						//i是索引
						JSONObject cat = data.getJSONObject(i);
						if(cat.getString("category_title").equalsIgnoreCase("女生")){
							clearContainer();
							JSONArray tagArray = cat.getJSONArray("tags");
							int total = tagArray.length();
							for (int cur = 0; cur < total; cur++) {
								addTagToContainer(tagArray.getString(cur));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Adds an editable chip for the tag unless selectedTags already holds it, then records it
	 * there.
	 */
	private void addTag(final String tag){
		if(!selectedTags.contains(tag)){
			View view = getLayoutInflater().inflate(R.layout.item_user_tag_edit,null);
			view.setTag(tag);
			AQuery aq = new AQuery(view);
			(aq.id(R.id.user_tag_text)).text(tag);
			(aq.id(R.id.user_tag_delete)).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
			layout.addView(view);
			selectedTags.add(tag);
		}
	}

	private void clearContainer(){
		// Looks the container up again; it is the same view as the layout field.
		AutoWarpLinearLayout layout = (AutoWarpLinearLayout) getAQuery().id(R.id.tag_container).getView();
		layout.removeAllViews();
	}

	@Override
	public int getActivityId() {
		return 0;
	}

	private void addTagToContainer(final String tag) {
		final AutoWarpLinearLayout layout = (AutoWarpLinearLayout) getAQuery().id(R.id.tag_container).getView();
		LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.item_user_tag_select, null);
		AQuery aq = new AQuery(v);
		// A tag equal to currentTag starts selected with white text, so a rebuilt list keeps the
		// highlight.
		if (currentTag.equals(tag)) {
			aq.id(R.id.user_tag_text).getView().setSelected(true);
			((TextView)aq.id(R.id.user_tag_text).getView()).setTextColor(getResources().getColor(R.color.white));
		}
		(aq.id(R.id.user_tag_text).text(tag)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every child is first reset to unselected with black text, then the tapped one is
				// selected, so at most one tag is highlighted at a time.
				currentTag=tag;
				int count = layout.getChildCount();
				for (int i = 0; i < count; i++) {
					View v = layout.getChildAt(i);
					// Children lacking the tag text view are skipped rather than cast.
					if (v == null) {
						continue;
					}
					TextView text = (TextView) v.findViewById(R.id.user_tag_text);
					if (text == null) {
						continue;
					}
					text.setSelected(false);
					text.setTextColor(getResources().getColor(R.color.black));
				}
				view.setSelected(true);
				((TextView) view).setTextColor(getResources().getColor(R.color.white));
			}
		});
		layout.addView(v);
	}
    public void onEventMainThread(FinishMsg msg) {
        finish();
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
