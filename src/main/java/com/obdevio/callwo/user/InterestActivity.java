/*
 * Edits the user's interest tags, capped at five. Tags already on the passed User appear as
 * removable chips. Categories from the server become a radio row, and the tags of the checked
 * category are listed below as choices to tap. Every choice goes through addTag, which keeps
 * selectedTags and the chip container in step, rejects duplicates and shows a limit dialog at
 * five. The finish button writes the set back into the User, sends the profile update and posts
 * the server's returned User on the EventBus before closing with RESULT_OK.
 */
package com.obdevio.callwo.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.Utility;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.widget.autowraplayout.AutoWarpLinearLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestActivity extends BaseFragmentActivity {

    private AutoWarpLinearLayout interestContainer, interestTagContainer;
    private RadioGroup interestCatContainer;
    private User user;
    /**
     * Mirrors the chips in interestContainer; every add and remove updates both together.
     */
    private Set<String> selectedTags;
    /**
     * Limit dialog, built the first time it is needed and reused after that.
     */
    AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Expects the starting intent to carry a bundle under DATA that holds the User under USER;
        // if either is absent this throws.
        Bundle b = getIntent().getBundleExtra("DATA");
        user = (User) b.getSerializable("USER");
        interestContainer = (AutoWarpLinearLayout) getAQuery().id(R.id.user_interest_container).getView();
        interestCatContainer = (RadioGroup) getAQuery().id(R.id.interest_cat_container).getView();
        interestTagContainer = (AutoWarpLinearLayout) getAQuery().id(R.id.interest_tags_container).getView();
        selectedTags = new HashSet<String>();
        // Existing tags also go through addTag, so duplicates are dropped, and any tag past the
        // first five is skipped and opens the limit dialog.
        for(String tag : user.tag_xingqu){
            addTag(tag);
        }
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_interest)).setRightButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copied from a HashSet, so the saved order need not match the order the tags were
                // picked.
                user.tag_xingqu = new ArrayList<String>(selectedTags);
                getApi().updateProfile(Utility.getUserJSON(user), new ApiAjaxCallback<JSONObject>(InterestActivity.this) {
                    @Override
                    public void onResult(String object) {
                        try {
                            JSONObject json = new JSONObject(object);
                            // This local shadows the field. The parsed server copy is what gets
                            // posted, while the field keeps the edited tags.
                            User user = User.initiateFromJSONObject(json);
                            EventBus.getDefault().post(user);
                            setResult(RESULT_OK);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFail(String object) {

                    }
                });
            }
        });
        getApi().getInterestTag(new ApiAjaxCallback<JSONArray>(this) {
            @Override
            public void onResult(String object) {
                try {
                    // Each element is expected to be an object with category_title and a tags
                    // array of strings.
                    JSONArray array = new JSONArray(object);
                    int l = array.length();
                    for(int i = 0; i < l; ++i){
                        try {
                            JSONObject item = array.getJSONObject(i);

                            RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.item_tag_category, null);
                            btn.setText(item.getString("category_title"));
                            btn.setOnClickListener(new CatItemClickListener(item.getJSONArray("tags")));
                            // Weight 1 with a height of 40dp spreads the categories evenly across
                            // the row.
                            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, Utility.dip2px(InterestActivity.this, 40), Gravity.CENTER);
                            lp.weight = 1;
                            btn.setLayoutParams(lp);
                            btn.invalidate();
                            interestCatContainer.addView(btn);
                            // The first category starts checked with its tags shown, so choices
                            // are listed without a tap.
                            if(i == 0) {
                                btn.setChecked(true);
                                showLable(item.getJSONArray("tags"));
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
            public void onFail(String object) {

            }
        });

    }


    public void onEventMainThread(FinishMsg msg){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_interest;
    }

    private class CatItemClickListener implements View.OnClickListener{
        /**
         * That category's tags, held so a later click can redraw the choice list without another
         * request.
         */
        private JSONArray tags;
        public CatItemClickListener(JSONArray arr){
            tags = arr;
        }
        @Override
        public void onClick(View view) {
            Log.d("TEST", tags.toString());
            showLable(tags);
        }
    }

    /**
     * Returns true only when the tag was added. Duplicates and a full set of five return false,
     * the second case after showing the limit dialog.
     */
    private boolean addTag(String tag){
        if(selectedTags.contains(tag)){
            return false;
        }else if(selectedTags.size() < 5){
            View v = getLayoutInflater().inflate(R.layout.item_user_tag_edit, null);
            v.setTag(tag);
            new AQuery(v).id(R.id.user_tag_text).text(tag);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    interestContainer.removeView(view);
                    selectedTags.remove(tag);
                }
            });
            interestContainer.addView(v);
            selectedTags.add(tag);
            return true;
        }else if(selectedTags.size() == 5){
            if(dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this); // 先得到构造器
                builder.setView(getLayoutInflater().inflate(R.layout.interest_limit_dialog, null));
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                dialog = builder.create();
            }
            dialog.show();
            // Colours are applied after show() because getButton can return null before the dialog
            // is shown.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dialog_color));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_color));
            return false;
        }
        return false;
    }

    private void removeTag(String tag){
        // Finds the chip by the tag string that addTag stored on it.
        View v = interestContainer.findViewWithTag(tag);
        interestContainer.removeView(v);
        selectedTags.remove(tag);
    }
    public  void  showLable(JSONArray array){
        // Clears the previous category's choices before listing the new array.
        interestTagContainer.removeAllViews();
        View v;
        int l = array.length();
        for(int i = 0; i < l; ++i){
            v = getLayoutInflater().inflate(R.layout.item_user_tag_check, null);
            final AQuery aq = new AQuery(v);
            try {
                final String tag = array.getString(i);
                v.setTag(tag);
                aq.id(R.id.user_tag_text).text(tag);
                // Only the text view takes the click. It calls addTag, so limits and duplicates
                // are handled there.
                aq.id(R.id.user_tag_text).clicked(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addTag(tag);
                    }
                });
            } catch (JSONException e) {
                // An unreadable entry still adds an item, just without text or a click handler.
                e.printStackTrace();
            }
            interestTagContainer.addView(v);
        }
    }
}
