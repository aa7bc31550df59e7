package com.obdevio.callwo.widget.multichoicegrid;

import android.content.Context;
import android.widget.GridView;

/**
 * GridView for multi-choice photo grids; AlbumEditActivity only declares a field of this type.
 */
public class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }
}
