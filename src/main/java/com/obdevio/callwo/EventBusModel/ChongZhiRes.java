package com.obdevio.callwo.EventBusModel;

/**
 * Posted after a successful recharge with the number of diamonds bought.
 */
public class ChongZhiRes {
    private int num;

    public ChongZhiRes(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
