/*
 * Adapter that always reports one row: a view with four wheel pickers for a start hour, end hour,
 * start minute and end minute. The constructor only stores the preset values as strings. getView
 * builds the labels through initData, which also records where each preset appears, and then
 * scrolls each picker to that index. A preset must match the zero-padded form, for example "07"
 * rather than "7". An unmatched preset keeps its index from before, which is 0 ("00") unless an
 * earlier call found a match.
 */
package com.obdevio.callwo.me.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdevio.callwo.R;
import com.obdevio.callwo.widget.wheelview.StrericWheelAdapter;
import com.obdevio.callwo.widget.wheelview.WheelView;

public class TimeAdapter extends BaseAdapter {

    private String birthday;
    private LayoutInflater layoutInflater;
    private String start_h, start_m, end_h, end_m;

    /**
     * Positions within the label arrays, filled only as a side effect of initData.
     */
    private int start_h_i = 0, start_m_i = 0, end_h_i = 0, end_m_i = 0;

    public TimeAdapter(Context context, String start_h, String start_m, String end_h, String end_m) {
        layoutInflater = LayoutInflater.from(context);
        this.start_h = start_h;
        this.end_h = end_h;
        this.start_m = start_m;
        this.end_m = end_m;
    }

    @Override
    public int getCount() {
        return 1;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused, but all four pickers get new adapters and positions on every
        // call.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.partial_time_holder, parent, false);

        }
        WheelView hourPicker1 = (WheelView) convertView.findViewById(R.id.hourPicker1);
        WheelView hourPicker2 = (WheelView) convertView.findViewById(R.id.hourPicker2);
        WheelView minutePicker1 = (WheelView) convertView.findViewById(R.id.minutePicker1);
        WheelView minutePicker2 = (WheelView) convertView.findViewById(R.id.minutePicker2);

        // These calls must come before the setCurrentItem calls, because they are what set the
        // four index fields.
        String[] hours = initData(24);
        String[] minutes = initData(60);
        hourPicker1.setAdapter(new StrericWheelAdapter(hours));
        hourPicker1.setCurrentItem(start_h_i);
        hourPicker2.setAdapter(new StrericWheelAdapter(hours));
        hourPicker2.setCurrentItem(end_h_i);
        minutePicker1.setAdapter(new StrericWheelAdapter(minutes));
        minutePicker2.setAdapter(new StrericWheelAdapter(minutes));
        minutePicker1.setCurrentItem(start_m_i);
        minutePicker2.setCurrentItem(end_m_i);
        return convertView;
    }

    // Builds zero-padded labels and records the index of the preset hour/minute values
    private String[] initData(int num) {
        String array[] = new String[num];

        for (int j = 0; j < num; j++) {
            // Pads single digits, so j=5 gives "05" and j=12 gives "12".
            array[j] = j < 10 ? "0" + j : "" + j;
            // A count of 24 updates the hour indexes; any other count (60 here) updates the minute
            // indexes.
            if (num == 24) {
                if (array[j].equals(start_h)) {
                    start_h_i = j;
                }
                if (array[j].equals(end_h)) {
                    end_h_i = j;
                }
            } else {
                if (array[j].equals(start_m)) {
                    start_m_i = j;
                }
                if (array[j].equals(end_m)) {
                    end_m_i = j;
                }
            }
        }

        return array;
    }


}
