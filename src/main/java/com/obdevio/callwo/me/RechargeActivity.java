/*
 * Shows the signed-in user's header and a fixed list of diamond packages, each opening
 * CustomPayActivity with its count and price. The user is loaded by Util.getUserInfo from the key
 * stored under "currentUser" in SPUtils. Each list row binds one PayItem through an inline
 * ArrayAdapter. The activity registers with EventBus in onCreate and unregisters in onDestroy, so
 * a FinishMsg closes it.
 */
package com.obdevio.callwo.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.obdevio.callwo.EventBusModel.FinishMsg;
import com.obdevio.callwo.R;
import com.obdevio.callwo.common.BaseFragmentActivity;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.model.User;
import com.obdevio.callwo.tools.SPUtils;
import com.obdevio.callwo.tools.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RechargeActivity extends BaseFragmentActivity {


    ArrayAdapter adapter;
    private List<PayItem> data;
    ImageView touxiang;
    private User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);


        // Each package is a diamond count and a price in yuan, for example 78 diamonds for ¥18,
        // listed in the order added here.
        data = new ArrayList<>();
        data.add(new PayItem(18, 6));
        data.add(new PayItem(78, 18));
        data.add(new PayItem(298, 68));
        data.add(new PayItem(488, 108));
        data.add(new PayItem(918, 198));
        data.add(new PayItem(1988, 388));

        getNavigator().setBackspaceOn().setTitle(getString(R.string.title_activity_recharge))
                .setRightButton(false);






        // The lines below read user.basic_info directly, so a stored user with its basic info must
        // exist at this point.
        user = Util.getUserInfo(this, (String)SPUtils.get(this,"currentUser",""));
        getAQuery().id(R.id.header_user_nickname).text(user.basic_info.nickname);
        getAQuery().id(R.id.header_user_id).text("ID:"+String.valueOf(user.user_id));
        touxiang=(ImageView)getAQuery().id(R.id.header_user_avatar).getView();
        // A gender of "男" selects headOptions for the avatar, and any other value selects
        // femaleHeadOptions.
        if(user.basic_info.gender.equals("男"))
            ImageLoader.getInstance().displayImage(user.basic_info.avstar, touxiang, MainApplication.getInstance().headOptions);
        else
            ImageLoader.getInstance().displayImage(user.basic_info.avstar, touxiang, MainApplication.getInstance().femaleHeadOptions);

        // Reuses convertView when one is offered, and AQuery recycle points the helper at that row
        // so ids resolve inside it; the click listener captures this row's item, so a recycled row
        // gets a fresh listener for its new item.
        adapter = new ArrayAdapter(this, R.layout.item_recharge_list, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_recharge_list, null);
                }

                AQuery aq = getAQuery().recycle(convertView);
                final PayItem item = (PayItem) getItem(position);
                aq.id(R.id.recharge_title).text(item.count + "钻石");



                aq.id(R.id.recharge_button).text("￥" + item.price + "元").clicked(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                // Count and price travel in a Bundle under the DATA extra, with
                                // the user as a separate extra; the first row, for example, sends
                                // DIAMOND_COUNT 18 and PRICE 6.
                                Intent intent = new Intent(RechargeActivity.this,CustomPayActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("DIAMOND_COUNT",item.count);
                                bundle.putInt("PRICE",item.price);
                                intent.putExtra("DATA",bundle);
                                intent.putExtra("user",user);
                                startActivity(intent);


                            }


                        });


                return convertView;
            }
        };

        getAQuery().id(R.id.recharge_list).adapter(adapter);
    }


    public void onEventMainThread(FinishMsg event) {
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContainer() {
        return R.layout.activity_recharge;
    }

    /**
     * One package: count is the number of diamonds and price is the amount in yuan, as the row
     * labels show.
     */
    private static class PayItem{
        public PayItem(int count, int price) {
            this.count = count;
            this.price = price;
        }

        public int count;
        public int price;
    }

}
