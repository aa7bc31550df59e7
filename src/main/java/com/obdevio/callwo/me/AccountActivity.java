/*
 * Shows a user's diamond balance, estimated talk time and a list of account entries. onCreate
 * takes the User from the "user" intent extra and calls initData, which fills the header and
 * builds the list adapter. It then requests the account detail, and the JSON array in the response
 * becomes data before the list is refreshed. Over EventBus a FinishMsg closes the screen, and a
 * User with the same id replaces the shown one and reruns initData.
 */
package com.obdevio.callwo.me;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseFragmentActivity {
    /**
     * Entries from the last successful response, read by the adapter by position; null until a
     * response arrives.
     */
    private JSONArray data;
    private User user;
    private ListView listView;
    private BaseAdapter adapter;
    private ImageView touxiang;

    @Override
    protected int getContainer() {
        return R.layout.activity_account;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration enables the two onEventMainThread handlers and is undone in onDestroy.
        EventBus.getDefault().register(this);
        // initData reads user.basic_info and the balance without null checks, so the caller must
        // put a User under "user".
        user = (User) getIntent().getSerializableExtra("user");
        getNavigator()
            .setBackspaceOn()
            .setTitle("账户明细")
            .setRightButton(false);

        touxiang = (ImageView) getAQuery().id(R.id.header_user_avatar).getView();

        listView = (ListView) getAQuery().id(R.id.account_detail_list).getView();
        // Must come before the request: the callback calls adapter.notifyDataSetChanged, and the
        // adapter is only created in initData.
        initData();
        getApi().getAccountDetail(new ApiAjaxCallback<JSONArray>(this) {
            @Override
            public void onResult(String result) {
                try {
                    // The whole array replaces data. If the text is not a JSON array, the
                    // exception is only printed and the list keeps what it showed.
                    JSONArray jsonArray = new JSONArray(result);
                    data = jsonArray;
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String result) {

            }
        });
    }

    public void initData() {
        // The avatar placeholder options depend on gender: "男" uses headOptions, and any other
        // value uses femaleHeadOptions.
        if (user.basic_info.gender.equals("男")) {
            ImageLoader.getInstance().displayImage(
                    user.basic_info.avstar, touxiang,
                    MainApplication.getInstance().headOptions);
        } else {
            ImageLoader.getInstance().displayImage(
                    user.basic_info.avstar, touxiang,
                    MainApplication.getInstance().femaleHeadOptions);
        }
        getAQuery().id(R.id.header_user_nickname).text(user.basic_info.nickname);
        getAQuery().id(R.id.header_user_diamond).text("余额:" + user.remaining_zuanshi + "钻石");
        // Talk time is the balance divided by four, so 20 diamonds shows 5 minutes.
        getAQuery().id(R.id.header_user_chat_time).text("可通话:" + user.remaining_zuanshi / 4 + "分钟");
        
        // Each call makes a new adapter and sets it on the list, so a User event rebuilds the list
        // from the current data without a new request.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Before the response arrives, data is null and the list shows no rows.
                return data == null ? 0 : data.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {


                if (convertView == null) {
                    // A recycled row is reused when one is given, so every field set below must be
                    // reset for each position.
                    convertView = getLayoutInflater().inflate(R.layout.item_account_list, null);
                }
                try {
                    JSONObject obj = data.getJSONObject(position);
                    // recycle points the shared AQuery at this row's views.
                    AQuery aq = getAQuery().recycle(convertView);
                    aq.id(R.id.detail_title).text(obj.getString("title"));
                    aq.id(R.id.detail_time).text(obj.getString("create_time"));

                    // Type "1" is a credit shown in the plus field; any other type is a debit
                    // shown in the minus field. Each branch hides the other field because the row
                    // may have shown the opposite kind before.
                    if (obj.getString("type").equalsIgnoreCase("1")) {
                        aq.id(R.id.detail_amount_plus).text("+" + obj.getString("count")).visible();
                        aq.id(R.id.detail_amount_minus).gone();
                    } else {
                        aq.id(R.id.detail_amount_minus).text("-" + obj.getString("count")).visible();
                        aq.id(R.id.detail_amount_plus).gone();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    public void onEventMainThread(FinishMsg event) {
        finish();
    }

    public void onEventMainThread(User event) {
        // Only an event for the same user id replaces the shown user; events for other users are
        // ignored.
        if (event.getUserId() == user.getUserId()) {
            user = event;
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
