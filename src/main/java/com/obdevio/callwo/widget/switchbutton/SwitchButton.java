/*
 * Draws an on/off switch by hand instead of using a button drawable: the checked state picks the
 * track fill and which end the thumb sits at. setChecked redraws after every change, so the
 * picture follows the state whether code sets it or a click toggles it through CompoundButton.
 * onMeasure asks for a 50×30 dp default that the parent's measure spec may override, and onDraw
 * fits both shapes inside the padding.
 */
package com.obdevio.callwo.widget.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round thumb. A click toggles it (CompoundButton), and
 * OnCheckedChangeListener reports the change.
 */
public class SwitchButton extends CompoundButton {

    /**
     * Paint and rect are reused by every onDraw, so drawing a frame allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clickable is what lets CompoundButton's performClick toggle the state; removing the
        // button drawable leaves only the track and thumb drawn below.
        setClickable(true);
        setFocusable(true);
        setButtonDrawable(null);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Invalidated after super so the redraw reads the new state.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. density 2.0 gives 100.5
        // and so 100 px; resolveSize keeps it unless the spec is exact or smaller.
        int w = resolveSize((int) (50 * density + 0.5f), widthMeasureSpec);
        int h = resolveSize((int) (30 * density + 0.5f), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Padding can leave no room; drawing would then give a negative radius.
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        // Half the height as corner radius makes both track ends full semicircles.
        float radius = h / 2;
        // Track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isChecked() ? Color.parseColor("#4CD964") : Color.parseColor("#E5E5E5"));
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Thumb
        float inset = h * 0.06f;
        // The thumb's centre sits one radius in from the right end when checked and the left end
        // otherwise; the 6% inset leaves a rim of track around it, e.g. h 60 gives a thumb radius
        // of 26.4.
        float cx = isChecked() ? left + w - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, radius - inset, paint);
    }
}
