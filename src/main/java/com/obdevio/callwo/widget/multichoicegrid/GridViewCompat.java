package com.obdevio.callwo.widget.multichoicegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for multi-choice photo grids; the platform GridView's choice modes serve as they are.
 */
public class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
