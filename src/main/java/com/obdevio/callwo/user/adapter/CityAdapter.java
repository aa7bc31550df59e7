package com.obdevio.callwo.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdevio.callwo.R;
import com.obdevio.callwo.model.Provence;
import com.obdevio.callwo.widget.wheelview.AreasWheel;

import java.util.ArrayList;

/**
 * Single-row adapter that shows the province/city wheels (id cityPicker), opened at the given
 * province and city positions.
 */
public class CityAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Provence> provences;
    private String city;
    private int pid;
    private int cid;

    public CityAdapter(Context context, ArrayList<Provence> provences, String city, int pid, int cid) {
        this.context = context;
        this.provences = provences;
        this.city = city;
        this.pid = pid;
        this.cid = cid;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return city;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            AreasWheel cityPicker = new AreasWheel(context);
            cityPicker.setId(R.id.cityPicker);
            // Positions of -1 (no match found) open at AreasWheel's default province.
            cityPicker.setProvences(provences, pid, cid);
            convertView = cityPicker;
        }
        return convertView;
    }
}
