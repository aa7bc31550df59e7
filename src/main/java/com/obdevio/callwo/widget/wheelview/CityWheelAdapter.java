/*
 * Adapts a list of City objects for a WheelView: setCityList copies each name into the inherited
 * strContents that the base class shows, and keeps the list so getCurrentId can turn a wheel index
 * back into that city's getId value.
 */
package com.obdevio.callwo.widget.wheelview;

import android.content.Context;

import com.obdevio.callwo.model.City;

import java.util.ArrayList;

/**
 * Wheel adapter over one province's cities: the city name, and the city code as the id.
 */
public class CityWheelAdapter extends StrericWheelAdapter {

    /**
     * Same order as strContents, since both come from one pass in setCityList, so an index means
     * the same city in each.
     */
    private ArrayList<City> cityList;

    public CityWheelAdapter(Context context, ArrayList<City> cityList) {
        // The base starts with no items; setCityList then fills them.
        super(null);
        setCityList(cityList);
    }

    public void setCityList(ArrayList<City> cityList) {
        this.cityList = cityList;
        // A null list gives zero items, so every getCurrentId call then returns null.
        strContents = new String[cityList == null ? 0 : cityList.size()];
        for (int i = 0; i < strContents.length; i++) {
            strContents[i] = cityList.get(i).getCityName();
        }
    }

    @Override
    public String getCurrentId(int currentItem) {
        // An index outside the list gives null instead of an exception.
        if (currentItem >= 0 && currentItem < getItemsCount()) {
            return String.valueOf(cityList.get(currentItem).getId());
        }
        return null;
    }
}
