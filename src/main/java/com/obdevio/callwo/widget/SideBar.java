package com.obdevio.callwo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

/**
 * Vertical letter index beside the contact list. Touching a letter moves the list to the first
 * row of that letter, as given by initData's letter-to-position map.
 */
public class SideBar extends View {

    private String[] sections = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private HashMap<String, Integer> alphaIndexer;
    private ListView listView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean touching = false;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void initData(HashMap<String, Integer> alphaIndexer, String[] sections) {
        this.alphaIndexer = alphaIndexer;
        if (sections != null) {
            this.sections = sections;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            touching = true;
            int height = getHeight();
            if (sections.length > 0 && height > 0) {
                int index = (int) (event.getY() / height * sections.length);
                index = Math.max(0, Math.min(sections.length - 1, index));
                if (alphaIndexer != null && listView != null) {
                    Integer position = alphaIndexer.get(sections[index]);
                    if (position != null) {
                        listView.setSelection(position);
                    }
                }
            }
        } else {
            touching = false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touching) {
            canvas.drawColor(Color.parseColor("#22000000"));
        }
        int count = sections.length;
        if (count == 0) {
            return;
        }
        float itemHeight = (float) getHeight() / count;
        float maxSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(Math.min(maxSize, itemHeight * 0.8f));
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float x = getWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float y = itemHeight * i + itemHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(sections[i], x, y, paint);
        }
    }
}
