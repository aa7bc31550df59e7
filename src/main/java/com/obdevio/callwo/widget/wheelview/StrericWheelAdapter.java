/*
 * Serves a String array to WheelView: a null array counts as zero items and any index out of range
 * reads as null instead of throwing. Subclasses change the items by assigning strContents
 * directly.
 */
package com.obdevio.callwo.widget.wheelview;

/**
 * Wheel adapter over a String array.
 */
public class StrericWheelAdapter implements WheelAdapter {

    /**
     * Protected so subclasses can refill it; any data a subclass keeps beside it must stay in the
     * same order.
     */
    protected String[] strContents;

    public StrericWheelAdapter(String[] strContents) {
        this.strContents = strContents;
    }

    @Override
    public int getItemsCount() {
        return strContents == null ? 0 : strContents.length;
    }

    @Override
    public String getItem(int index) {
        // Range checked through getItemsCount, so a null array also gives null here.
        if (index >= 0 && index < getItemsCount()) {
            return strContents[index];
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        // Longest item length in characters, skipping null entries; 0 for no items.
        int max = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            if (strContents[i] != null) {
                max = Math.max(max, strContents[i].length());
            }
        }
        return max;
    }

    /**
     * Items have no ids of their own; the index stands for one.
     */
    @Override
    public String getCurrentId(int currentItem) {
        // The index is not range-checked, e.g. 3 gives "3" even with two items.
        return String.valueOf(currentItem);
    }
}
