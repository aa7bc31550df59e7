package com.obdevio.callwo.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller meant for a ViewPager's mScroller; UserInfoActivity only declares a field of this type.
 */
public class FixedSpeedScroller extends Scroller {

    public FixedSpeedScroller(Context context) {
        super(context);
    }
}
