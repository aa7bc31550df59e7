package com.obdevio.callwo.widget.wheelview;

/**
 * Wheel scrolled listener interface.
 * <p>The wheel has two states:
 * <li><b>scrolling</b> - the wheel rotation is in progress
 * <li><b>idle</b> - dormant state
 * <p>The onScrollingStarted() method is called when wheel changed its state from idle to scrolling.<br>
 * The onScrollingFinished() method is called when wheel changed its state from scrolling to idle.<br>
 * Generally if the wheel is scrolled once the sequence of method calls would be:
 * <li> onScrollingStarted()
 * <li> onScrollingFinished()
 */
public interface OnWheelScrollListener {

    /**
     * Callback method to be invoked when scrolling started.
     *
     * @param wheel the wheel view whose state has changed
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     *
     * @param wheel the wheel view whose state has changed
     */
    void onScrollingFinished(WheelView wheel);
}
