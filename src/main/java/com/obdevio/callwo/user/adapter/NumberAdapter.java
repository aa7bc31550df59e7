/*
 * List adapter with one row that holds a number wheel. It fills the wheel with formatted values
 * from minNumber up to but not including maxNumber, preselects the starting number, and records
 * the text of whatever the user scrolls to in selectedValue.
 */
package com.obdevio.callwo.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdevio.callwo.R;
import com.obdevio.callwo.widget.wheelview.OnWheelChangedListener;
import com.obdevio.callwo.widget.wheelview.StrericWheelAdapter;
import com.obdevio.callwo.widget.wheelview.WheelView;

public class NumberAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private int number;
    private int minNumber;
    private int maxNumber;
    private String format;
    /**
     * Null until the wheel fires its first change, because only the listener below sets it and the
     * initial position never does.
     */
    public String selectedValue;
    private String[] data;
    public NumberAdapter(Context context,int number,int minNumber,int maxNumber,String format){
        this.layoutInflater = LayoutInflater.from(context);
        this.number=number;
        this.minNumber=minNumber;
        this.maxNumber=maxNumber;
        this.format=format;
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
            convertView=layoutInflater.inflate(R.layout.partial_number_holder,parent,false);
        WheelView numberPicker=(WheelView)convertView.findViewById(R.id.numberPicker);
        // The range is half-open, so min 1, max 5 and format "%02d" give "01", "02", "03" and
        // "04". Equal min and max leave the wheel empty.
        data = new String[maxNumber-minNumber];
        for(int i=0;i<maxNumber-minNumber;i++){
            data[i]=String.format(format,minNumber+i);
        }
        StrericWheelAdapter wheelAdapter = new StrericWheelAdapter(data);
        numberPicker.setAdapter(wheelAdapter);
        // The wheel index is an offset from minNumber, so number 3 with min 1 selects index 2. The
        // number must lie inside the range built above.
        numberPicker.setCurrentItem(number-minNumber);
        numberPicker.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedValue = data[newValue];
            }
        });
        return convertView;
    }
}
