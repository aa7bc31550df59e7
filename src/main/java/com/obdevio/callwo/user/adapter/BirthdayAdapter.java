/*
 * List adapter with exactly one row: a date wheel whose year, month and day are preset from a
 * hyphen-separated birthday string, so the picker can sit inside any list-backed view.
 */
package com.obdevio.callwo.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdevio.callwo.R;
import com.obdevio.callwo.widget.wheelview.DateSelectorWheelView;

public class BirthdayAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private String birthday;
    public BirthdayAdapter(Context context,String birthday){
        this.layoutInflater = LayoutInflater.from(context);
        this.birthday=birthday;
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
        if(convertView==null)
            convertView=layoutInflater.inflate(R.layout.partial_birthday_holder,parent,false);
        DateSelectorWheelView datePicker=(DateSelectorWheelView)convertView.findViewById(R.id.datePicker);
        // A null, empty or literal "null" birthday (any letter case) falls back to "1990-01-01".
        // The split needs at least three parts, so "1985-07-23" yields year "1985", month "07" and
        // day "23".
        String[] cur=(birthday!=null&&!birthday.equalsIgnoreCase("null")&&!birthday.equalsIgnoreCase("")
                ?birthday:"1990-01-01").split("-");
        datePicker.setCurrentYear(cur[0]);
        datePicker.setCurrentMonth(cur[1]);
        datePicker.setCurrentDay(cur[2]);
        return convertView;
    }
}
