/*
 * Draws a vertical column of adapter items centred on currentItem, shifted by scrollingOffset
 * while moving. GestureDetector feeds finger drags straight to doScroll; flings and the final
 * settle run through a Scroller that computeScroll reads each frame and also hands to doScroll.
 * doScroll turns each whole item height of offset into a step of currentItem and notifies
 * listeners, so they hear intermediate items during a scroll. When the scroller stops with offset
 * left over, justify starts a short scroll to the nearest item, and finishScrolling ends the
 * cycle.
 */
package com.obdevio.callwo.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel showing a WheelAdapter's items with the current one in the middle. Dragging and
 * flinging scroll it; it always comes to rest on an item. Listeners hear every change of the
 * current item.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    /**
     * Only picks the text size in updateTextSize.
     */
    private boolean isProvence = false;

    /**
     * Fixed at 36 dp in the constructor; all offset arithmetic works in multiples of it.
     */
    private int itemHeight;
    // Offset of the items from their rest position, in pixels; positive moves them down
    private int scrollingOffset = 0;
    /**
     * Set by the first drag or fling and cleared only by finishScrolling; computeScroll does
     * nothing while it is false.
     */
    private boolean isScrollingPerformed = false;
    // True while a finger is on the wheel
    private boolean gestureDetectorActive = false;
    /**
     * The scroller reports positions from 0, so the previous one is kept to pass only the step
     * since the last frame; reset before each fling or startScroll.
     */
    private int lastScrollY;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;

    /**
     * Called in the order added; adding the same listener twice calls it twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // E.g. density 3 gives 108.5, so 108 px.
        itemHeight = (int) (36 * density + 0.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        // Never thinner than one pixel on low-density screens.
        linePaint.setStrokeWidth(Math.max(1, density));
        updateTextSize();
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (isScrollingPerformed) {
                    // A touch during a fling or settle stops it, so the finger takes over from the
                    // current offset.
                    scroller.forceFinished(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                isScrollingPerformed = true;
                // distanceY is old minus new position, so it is negated: a finger moving down
                // gives a positive delta and moves the items down.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (adapter == null || adapter.getItemsCount() == 0) {
                    return false;
                }
                isScrollingPerformed = true;
                // Bounds keep the fling within the first and the last item
                int maxY = currentItem * itemHeight - scrollingOffset;
                // E.g. 10 items, currentItem 3, offset 0, itemHeight 100: maxY 300 reaches item 0
                // and minY -600 reaches item 9.
                int minY = -((adapter.getItemsCount() - 1 - currentItem) * itemHeight + scrollingOffset);
                lastScrollY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY, maxY);
                invalidate();
                return true;
            }
        });
        // Without this a finger held still would turn into a long press and end the drag.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A new adapter drops any partial offset and pulls currentItem back to the last index (0
        // when empty) without notifying listeners, e.g. index 30 becomes 27 for 28 items.
        scrollingOffset = 0;
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        // Width depends on the longest item text, so the view is remeasured.
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * The province wheel uses a smaller text, since province names are longer.
     */
    public void setIsProvence(boolean isProvence) {
        this.isProvence = isProvence;
        updateTextSize();
        // Text size changes the measured width.
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Text of the current item, or null without items.
     */
    public String getCurrentItemValue() {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return null;
        }
        return adapter.getItem(currentItem);
    }

    public String getCurrentItemId() {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return null;
        }
        return adapter.getCurrentId(currentItem);
    }

    /**
     * Indexes outside the adapter's items are ignored.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // A jump discards any partial offset so the new item is drawn centred.
            scrollingOffset = 0;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private void finishScrolling() {
        isScrollingPerformed = false;
        invalidate();
    }

    /**
     * Moves the items by delta pixels, passing the current item on as whole items go by.
     */
    private void doScroll(int delta) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        scrollingOffset += delta;
        // Integer division truncates toward zero: with itemHeight 100, offset 250 passes 2 items
        // (towards the start), offset -130 passes -1.
        int passed = scrollingOffset / itemHeight;
        int pos = currentItem - passed;
        // At an end only the items actually available count as passed, e.g. currentItem 1 with
        // offset 250 passes 1 and stops at 0.
        if (pos < 0) {
            passed = currentItem;
            pos = 0;
        } else if (pos >= count) {
            passed = currentItem - count + 1;
            pos = count - 1;
        }
        int offset = scrollingOffset;
        if (pos != currentItem) {
            int old = currentItem;
            currentItem = pos;
            // One notification per call with the first and last item, even when several items went
            // by.
            notifyChangingListeners(old, currentItem);
        }
        // Keeps the remainder, e.g. 250 - 2×100 = 50; in the end case above 150 remains and is
        // capped to 100 next.
        scrollingOffset = offset - passed * itemHeight;
        // No more than one item past either end
        scrollingOffset = Math.max(-itemHeight, Math.min(itemHeight, scrollingOffset));
        invalidate();
    }

    /**
     * Scrolls the rest of the way to the nearest item.
     */
    private void justify() {
        if (adapter == null || adapter.getItemsCount() == 0) {
            finishScrolling();
            return;
        }
        int offset = scrollingOffset;
        int delta = -offset;
        // More than half an item of offset steps on, unless at that end: with itemHeight 100,
        // offset 70 gives delta 30 and lands one item over; offset 30 gives -30 back; at the first
        // item a positive offset always returns to 0.
        if (offset > itemHeight / 2 && currentItem > 0) {
            delta = itemHeight - offset;
        } else if (offset < -itemHeight / 2 && currentItem < adapter.getItemsCount() - 1) {
            delta = -itemHeight - offset;
        }
        if (delta == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        // Runs over 200 ms; computeScroll feeds it to doScroll like a fling.
        scroller.startScroll(0, 0, 0, delta, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While a finger is down, movement comes from onScroll instead of the scroller.
        if (!isScrollingPerformed || gestureDetectorActive) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            // Requests frames until the scroller reports it is done.
            postInvalidateOnAnimation();
        } else {
            if (scrollingOffset != 0) {
                // A fling can stop between items; justify starts a new scroll, and this branch
                // repeats until the offset is 0.
                justify();
            } else {
                finishScrolling();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gestureDetectorActive = true;
            if (getParent() != null) {
                // Stops a scrolling parent from taking over vertical drags meant for the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gestureDetectorActive = false;
            // The detector sees the up event and may start a fling; if the scroller is then
            // running, computeScroll carries it, otherwise a released drag is settled by justify.
            boolean flung = gestureDetector.onTouchEvent(event) && !scroller.isFinished();
            if (!flung) {
                if (isScrollingPerformed) {
                    justify();
                }
            } else {
                invalidate();
            }
            return true;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void updateTextSize() {
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        // Sizes are in sp-scaled pixels, so the user's font scale applies.
        textPaint.setTextSize((isProvence ? 16 : 18) * scaled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxText = 0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                String item = adapter.getItem(i);
                if (item != null) {
                    // Every item is measured, so the width fits the widest one plus 20 dp of
                    // margin.
                    maxText = Math.max(maxText, textPaint.measureText(item));
                }
            }
        }
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (maxText + 20 * density) + getPaddingLeft() + getPaddingRight();
        // Tall enough for visibleItems rows of itemHeight.
        int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;

        // Lines above and below the current item
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so this shift puts the glyphs' middle on y instead of the baseline.
        float textShift = -(fm.ascent + fm.descent) / 2;
        // Two extra rows on each side cover items sliding in while the offset is up to one item;
        // with 5 visible, items currentItem-4 to +4 are tried.
        int half = visibleItems / 2 + 2;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= adapter.getItemsCount()) {
                continue;
            }
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            // Each item sits a whole number of item heights from the centre, shifted by the live
            // offset.
            float y = centerY + (i - currentItem) * itemHeight + scrollingOffset;
            float distance = Math.abs(y - centerY) / itemHeight;
            // The current item gets its own colour only while within half an item of the centre;
            // others fade 30% per item away with a 20% floor: alpha 178 at 1 item, 102 at 2, 51
            // from about 2.7 on.
            if (i == currentItem && distance < 0.5f) {
                textPaint.setColor(Color.parseColor("#333333"));
            } else {
                int alpha = (int) (255 * Math.max(0.2f, 1f - distance * 0.3f));
                textPaint.setColor(Color.argb(alpha, 0x99, 0x99, 0x99));
            }
            canvas.drawText(text, centerX, y + textShift, textPaint);
        }
    }
}
