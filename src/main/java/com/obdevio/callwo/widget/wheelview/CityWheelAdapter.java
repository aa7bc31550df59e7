package com.obdevio.callwo.widget.wheelview;

import android.content.Context;

import com.obdevio.callwo.model.City;

import java.util.ArrayList;

/**
 * Wheel adapter over one province's cities: the city name, and the city code as the id.
 */
public class CityWheelAdapter implements WheelAdapter {

    private ArrayList<City> cityList;

    public CityWheelAdapter(Context context, ArrayList<City> cityList) {
        this.cityList = cityList;
    }

    public void setCityList(ArrayList<City> cityList) {
        this.cityList = cityList;
    }

    @Override
    public int getItemsCount() {
        return cityList == null ? 0 : cityList.size();
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return cityList.get(index).getCityName();
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        int max = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            String name = cityList.get(i).getCityName();
            if (name != null) {
                max = Math.max(max, name.length());
            }
        }
        return max;
    }

    @Override
    public String getCurrentId(int currentItem) {
        if (currentItem >= 0 && currentItem < getItemsCount()) {
            return String.valueOf(cityList.get(currentItem).getId());
        }
        return null;
    }
}
