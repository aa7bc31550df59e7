/*
 * Plain bean with no logic. cities is null until setCities is called, and the same list instance
 * is stored and returned without copying, so changes made through either side are shared.
 */
package com.obdevio.callwo.model;

import java.util.ArrayList;

/**
 * A province of the local area database with its cities.
 */
public class Provence {

    private int id;
    private String provenceName;
    private ArrayList<City> cities;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProvenceName() {
        return provenceName;
    }

    public void setProvenceName(String provenceName) {
        this.provenceName = provenceName;
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
