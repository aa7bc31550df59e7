package com.obdevio.callwo.widget.pulltorefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * Pull-to-refresh around a ListView: pulling down while the list shows its first row at the top
 * refreshes. Same header and refreshFinish(0 ok / 1 fail) as PullToRefreshLayout.
 */
public class PullToRefreshLayoutForListView extends PullToRefreshLayout {

    public PullToRefreshLayoutForListView(Context context) {
        super(context);
    }

    public PullToRefreshLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayoutForListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isTarget(View view) {
        return view instanceof AbsListView;
    }
}
