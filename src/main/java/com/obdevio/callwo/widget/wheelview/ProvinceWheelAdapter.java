/*
 * Adapts a list of Provence objects for a WheelView: setProvinces copies each getProvenceName into
 * the inherited strContents that the base class shows, and keeps the list so getCurrentId can map
 * a wheel index back to that province's getId value.
 */
package com.obdevio.callwo.widget.wheelview;

import android.content.Context;

import com.obdevio.callwo.model.Provence;

import java.util.ArrayList;

/**
 * Wheel adapter over the provinces: the province name, and the province id as the id.
 */
public class ProvinceWheelAdapter extends StrericWheelAdapter {

    /**
     * Kept in the same order as strContents, since both are filled in one pass, so an index names
     * the same province in each.
     */
    private ArrayList<Provence> provinces;

    public ProvinceWheelAdapter(Context context, ArrayList<Provence> provinces) {
        // The base starts with no items; setProvinces fills them.
        super(null);
        setProvinces(provinces);
    }

    public void setProvinces(ArrayList<Provence> provinces) {
        this.provinces = provinces;
        // A null list gives zero items, and getCurrentId then returns null for every index.
        strContents = new String[provinces == null ? 0 : provinces.size()];
        for (int i = 0; i < strContents.length; i++) {
            strContents[i] = provinces.get(i).getProvenceName();
        }
    }

    @Override
    public String getCurrentId(int currentItem) {
        // An index outside the list yields null instead of an exception.
        if (currentItem >= 0 && currentItem < getItemsCount()) {
            return String.valueOf(provinces.get(currentItem).getId());
        }
        return null;
    }
}
