/*
 * Carries one integer count, count_zan, which reads 0 until set.
 */
package com.obdevio.callwo.EventBusModel;

public class ZanRes extends BaseObj{

    int count_zan;

    public int getCount_zan() {
        return count_zan;
    }

    public void setCount_zan(int count_zan) {
        this.count_zan = count_zan;
    }
}
