package com.obdevio.callwo.model;

import java.io.Serializable;

/**
 * One album photo with its optional voice clip; filled from JSON by Gson.
 */
public class Album implements Serializable {

    public int album_id;

    public String url;

    public String voice;

    /**
     * Length of the voice clip in seconds.
     */
    public int voice_length;

    /**
     * 1 when the current user has liked the photo.
     */
    public int is_zan;

    /**
     * Selection in the album editor only; not part of the JSON.
     */
    private transient boolean isSelected;

    public Album(int album_id) {
        this.album_id = album_id;
    }

    public Album(int album_id, String url) {
        this.album_id = album_id;
        this.url = url;
    }

    public int getVoice_length() {
        return voice_length;
    }

    public void setIs_zan(int is_zan) {
        this.is_zan = is_zan;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
