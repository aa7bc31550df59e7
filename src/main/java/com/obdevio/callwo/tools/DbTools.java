/*
 * Reads the seeded place tables back into model objects. getProvenceWithCitys loads all provinces
 * in id order, then queries tb_cities once per province and attaches the result. Provinces and
 * cities are linked through the pid value, which both query methods read. Each query's cursor is
 * closed before returning, while the caller keeps ownership of the SQLiteDatabase handle.
 */
package com.obdevio.callwo.tools;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdevio.callwo.model.City;
import com.obdevio.callwo.model.Provence;

import java.util.ArrayList;

public class DbTools {

    /**
     * 获取省级和市级的数据
     */
    public static ArrayList<Provence> getProvenceWithCitys(SQLiteDatabase db) {
        // With the 34 seeded provinces this issues 35 queries: one for the provinces and one for
        // each province.
        ArrayList<Provence> provences = getProvence(db);
        if (provences != null) {
            for (Provence p : provences) {
                // p.getId() holds the province's pid, as set in getProvence, which is the value
                // tb_cities.pid stores.
                p.setCities(getCity(db, p.getId()));
            }
        }
        return provences;
    }

    /**
     * 获取省级数据
     */
    public static ArrayList<Provence> getProvence(SQLiteDatabase db) {
        ArrayList<Provence> provences = null;
        Provence info = null;
        String[] projection = {
                "id",
                "pid",
                "name"
        };
        String sortOrder =
                "id ASC";
        Cursor c = db.query(
                "tb_provinces",  // 数据表名
                projection,    // 要返回的列
                null,           // 查询列
                null,           // 查询值
                null,           // 以行分组
                null,           // 行筛选
                sortOrder       // 排序
        );
        // The projection names three columns, so the column count is positive even when there are
        // no rows. An empty table therefore yields an empty list rather than null.
        if (c != null && c.getColumnCount() > 0) {
            provences = new ArrayList<Provence>();
        }
        while (c.moveToNext()) {

            info = new Provence();
            info.setProvenceName(c.getString(c.getColumnIndex("name")));
            // The model id comes from pid, not the autoincrement id, so it matches the pid values
            // stored in tb_cities.
            info.setId(c.getInt(c.getColumnIndex("pid")));
            provences.add(info);
        }
        c.close();
        return provences;
    }

    public static ArrayList<City> getCity(SQLiteDatabase db, int id) {

        ArrayList<City> cities = null;
        String[] projection = {
                "id",
                "name",
                "pid",
                "cid"
        };
        String sortOrder =
                "id ASC";
        String selection =
                "pid = ? ";
        // The number is bound as text. SQLite converts it when comparing against the INTEGER pid
        // column, so "3" matches pid 3.
        String[] selectionArgs = {"" + id};

        Cursor c = db.query(
                "tb_cities",  // 数据表名
                projection,    // 要返回的列
                selection,           // 查询列
                selectionArgs,            // 查询值
                null,           // 以行分组
                null,           // 行筛选
                sortOrder       // 排序
        );


        City info = null;
        if (c != null && c.getColumnCount() > 0) {
            cities = new ArrayList<City>();
        }
        while (c.moveToNext()) {

            info = new City();
            info.setCityName(c.getString(c.getColumnIndex("name")));
            // The city's id is its cid. Its pid goes to the father id, so each City points back to
            // its province.
            info.setId(c.getInt(c.getColumnIndex("cid")));
            info.setFather_id(c.getInt(c.getColumnIndex("pid")));
            cities.add(info);
        }
        c.close();
        return cities;
    }

}
