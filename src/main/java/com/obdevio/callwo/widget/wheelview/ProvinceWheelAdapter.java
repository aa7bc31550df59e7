package com.obdevio.callwo.widget.wheelview;

import android.content.Context;

import com.obdevio.callwo.model.Provence;

import java.util.ArrayList;

/**
 * Wheel adapter over the provinces: the province name, and the province id as the id.
 */
public class ProvinceWheelAdapter implements WheelAdapter {

    private ArrayList<Provence> provinces;

    public ProvinceWheelAdapter(Context context, ArrayList<Provence> provinces) {
        this.provinces = provinces;
    }

    public void setProvinces(ArrayList<Provence> provinces) {
        this.provinces = provinces;
    }

    @Override
    public int getItemsCount() {
        return provinces == null ? 0 : provinces.size();
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return provinces.get(index).getProvenceName();
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        int max = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String name = provinces.get(i).getProvenceName();
            if (name != null) {
                max = Math.max(max, name.length());
            }
        }
        return max;
    }

    @Override
    public String getCurrentId(int currentItem) {
        if (currentItem >= 0 && currentItem < getItemsCount()) {
            return String.valueOf(provinces.get(currentItem).getId());
        }
        return null;
    }
}
