/*
 * Plain bean with no logic. Each field is read and written only through its getter and setter, and
 * both ints stay 0 until set.
 */
package com.obdevio.callwo.model;

/**
 * A city row of the local area database.
 */
public class City {

    private int id;
    private String cityName;
    private int father_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getFather_id() {
        return father_id;
    }

    public void setFather_id(int father_id) {
        this.father_id = father_id;
    }
}
