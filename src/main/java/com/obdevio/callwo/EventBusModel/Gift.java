package com.obdevio.callwo.EventBusModel;

/**
 * One entry of the gift_list reply. The selection is screen state only, so Gson skips it.
 */
public class Gift {
    int gift_id;
    String gift_name;
    String gift_icon;
    int gift_value;
    transient boolean selected;

    public int getGift_id() {
        return gift_id;
    }

    public String getGift_name() {
        return gift_name;
    }

    public String getGift_icon() {
        return gift_icon;
    }

    public int getGift_value() {
        return gift_value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
