/*
 * Builds the gift panel pages. The outer getCount sets the page count, and getView makes a
 * GridView whose inner adapter shows up to 8 gifts from the shared list by page offset. The
 * selection is stored in the Gift objects themselves, so all pages see it. A tap marks only the
 * tapped gift and then refreshes every page adapter created so far, which are kept in
 * pageAdapters, so the frame moves even across pages.
 */
package com.obdevio.callwo.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdevio.callwo.EventBusModel.Gift;
import com.obdevio.callwo.common.MainApplication;
import com.obdevio.callwo.common.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the gift panel for RCViewFlow: 4 x 2 gifts a page. Tapping a gift selects it alone
 * (Gift.setSelected) and frames it; the send button reads the selection.
 */
public class GiftPagerAdapter extends BaseAdapter {

    private static final int COLUMNS = 4;
    /**
     * Two rows of four.
     */
    private static final int GIFTS_PER_PAGE = 8;

    private Context context;
    private List<Gift> gifts;
    /**
     * Grows by one each time getView builds a page; after a tap, every adapter in it is notified.
     */
    private List<BaseAdapter> pageAdapters = new ArrayList<BaseAdapter>();

    public GiftPagerAdapter(Context context, ViewGroup extendLayout, List<Gift> gifts, FragmentManager fragmentManager) {
        this.context = context;
        this.gifts = gifts;
    }

    @Override
    public int getCount() {
        // Same ceiling rule as the emoji pages: 0 gifts give 1 empty page, 8 give 1, and 9 give 2.
        int size = gifts == null ? 0 : gifts.size();
        return Math.max(1, (size + GIFTS_PER_PAGE - 1) / GIFTS_PER_PAGE);
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int page, View convertView, ViewGroup parent) {
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        BaseAdapter pageAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                int size = gifts == null ? 0 : gifts.size();
                // Cells on this page: 8 on full pages, the remainder on the last page, and 0 when
                // the page lies past the list. Example: 11 gifts on page 1 give min(8, 3) = 3.
                return Math.max(0, Math.min(GIFTS_PER_PAGE, size - page * GIFTS_PER_PAGE));
            }

            @Override
            public Object getItem(int position) {
                // Unlike the emoji pages, there is no bounds check here; getCount keeps every
                // position inside the list.
                return gifts.get(page * GIFTS_PER_PAGE + position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Gift gift = (Gift) getItem(position);
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, Utility.dip2px(context, 4), 0, Utility.dip2px(context, 4));
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView icon = new ImageView(context);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(icon, new LinearLayout.LayoutParams(Utility.dip2px(context, 44), Utility.dip2px(context, 44)));
                // Universal Image Loader loads the icon asynchronously, using the app-wide display
                // options.
                ImageLoader.getInstance().displayImage(gift.getGift_icon(), icon, MainApplication.getInstance().options);

                TextView name = new TextView(context);
                name.setTextSize(12);
                name.setTextColor(Color.parseColor("#333333"));
                name.setGravity(Gravity.CENTER);
                name.setText(gift.getGift_name());
                cell.addView(name);

                TextView value = new TextView(context);
                value.setTextSize(10);
                value.setTextColor(Color.parseColor("#999999"));
                value.setGravity(Gravity.CENTER);
                // The label is the fixed prefix followed by the gift's integer value.
                value.setText("魅力值+" + gift.getGift_value());
                cell.addView(value);

                // Only a selected cell gets the rounded 2dp frame. Cells are built new every time,
                // so all the others simply have no background set.
                if (gift.isSelected()) {
                    GradientDrawable frame = new GradientDrawable();
                    frame.setCornerRadius(Utility.dip2px(context, 4));
                    frame.setStroke(Utility.dip2px(context, 2), Color.parseColor("#FF6A6A"));
                    cell.setBackground(frame);
                }
                // The Gift is also stored as the cell's tag.
                cell.setTag(gift);
                return cell;
            }
        };
        pageAdapters.add(pageAdapter);
        grid.setAdapter(pageAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Same page offset as getItem: page 1, position 2 is gifts index 10.
                Gift clicked = gifts.get(page * GIFTS_PER_PAGE + position);
                for (Gift gift : gifts) {
                    // The comparison is by identity, so every other gift is cleared and only the
                    // tapped one stays selected.
                    gift.setSelected(gift == clicked);
                }
                // Each notify makes its grid rebuild its cells, so the frame leaves the old gift
                // on whatever page it is on and appears on the new one.
                for (BaseAdapter adapter : pageAdapters) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return grid;
    }
}
