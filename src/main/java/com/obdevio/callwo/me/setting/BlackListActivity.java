/*
 * Shows and edits the user's blacklist. The user arrives inside the "DATA" bundle under "USER",
 * and the list is fetched once on create into the data list backing an ArrayAdapter. Each row
 * shows avatar, nickname and constellation. Its remove button drops the row locally before asking
 * the server to remove it.
 */
package com.obdevio.callwo.me.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.ApiAjaxCallback;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListActivity extends BaseFragmentActivity {

    private User user;
    /**
     * Backing list shared with the adapter; each change here must be followed by
     * notifyDataSetChanged on the main thread.
     */
    private List<User> data;
    private ArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_black_list)).setRightButton(false);
        user = (User) getIntent().getBundleExtra("DATA").getSerializable("USER");
        data = new ArrayList<>();
        ListView listview = (ListView) getAQuery().id(R.id.black_list).getView();

        adapter = new ArrayAdapter(this, R.layout.item_black_list, data) {


            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_black_list, null);
                }
                // Points the AQuery at the recycled row, so aq calls reach this row's views.
                AQuery aq = getAQuery().recycle(convertView);
                User target = (User) getItem(position);
                ImageView touxiang = (ImageView) getAQuery().id(R.id.user_avatar).getView();
                // The image options are chosen by the gender of the current user, not of the
                // listed target.
                if (user.basic_info.gender.equals("男")) {
                    ImageLoader.getInstance().displayImage(target.basic_info.avstar, touxiang, MainApplication.getInstance().headOptions);
                } else {
                    ImageLoader.getInstance().displayImage(target.basic_info.avstar, touxiang, MainApplication.getInstance().femaleHeadOptions);
                }

                aq.id(R.id.user_nickname).text(target.basic_info.nickname);
                aq.id(R.id.user_constellation).text(target.basic_info.xingzuo);
                aq.id(R.id.remove).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the id before removing, since removing shifts the later rows. The
                        // list updates at once and the server result is ignored, so after a failed
                        // call the row stays gone until the next load.
                        final int userId = data.get(position).getUser_id();
                        data.remove(position);
                        notifyDataSetChanged();
                        getApi().removeBlackList(userId, new ApiAjaxCallback(BlackListActivity.this) {
                            @Override
                            public void onResult(String str) {

                            }

                            @Override
                            public void onFail(String errmsg) {

                            }
                        });
                    }
                });
                return convertView;
            }
        };
        listview.setAdapter(adapter);

        // Each array element becomes a User, appended in server order. A JSON error is logged, and
        // any users parsed before it stay in the list without a refresh.
        getApi().getBlackList(new ApiAjaxCallback<JSONArray>(this) {
            @Override
            public void onResult(String str) {
                try {
                    JSONArray array = new JSONArray(str);
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject userObject = array.getJSONObject(i);
                        data.add(User.initiateFromJSONObject(userObject));
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String errmsg) {

            }
        });
    }

    /**
     * Any FinishMsg closes this screen.
     */
    public void onEventMainThread(FinishMsg e) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_black_list;
    }
}
