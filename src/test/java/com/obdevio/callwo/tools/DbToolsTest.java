/*
 * Reads the seeded province and city tables through DbHelper and DbTools. It checks the province
 * count and order, each province's cities looked up by pid, several city ids and names, and an
 * empty list for a pid past the end. A second helper on the same database file must then see the
 * same row counts.
 */
package com.obdevio.callwo.tools;

import android.database.sqlite.SQLiteDatabase;

import com.obdevio.callwo.AppTestCase;
import com.obdevio.callwo.model.City;
import com.obdevio.callwo.model.Provence;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DbToolsTest extends AppTestCase {

    /** The seed: 34 provinces in order, each with its cities found by its pid; a new file is seeded once. */
    @Test
    public void provincesAndTheirCitiesByPid() {
        DbHelper helper = DbHelper.getHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<Provence> provinces = DbTools.getProvenceWithCitys(db);
        assertEquals(34, provinces.size());
        int cities = 0;
        for (int i = 0; i < provinces.size(); i++) {
            Provence province = provinces.get(i);
            // Provinces come back in id order starting at 1, so list index i holds id i + 1.
            assertEquals(i + 1, province.getId());
            // Every province has at least one city, each city's father_id equals its province's
            // id, and the cities total 341.
            assertFalse(province.getProvenceName(), province.getCities().isEmpty());
            for (City city : province.getCities()) {
                assertEquals(province.getId(), city.getFather_id());
            }
            cities += province.getCities().size();
        }
        assertEquals(341, cities);
        assertEquals("北京", provinces.get(0).getProvenceName());
        assertEquals("台湾", provinces.get(33).getProvenceName());

        // pid 3 returns eleven cities in order, 石家庄 first, and its id is also 3.
        ArrayList<City> hebei = DbTools.getCity(db, 3);
        assertEquals(11, hebei.size());
        assertEquals("石家庄", hebei.get(0).getCityName());
        assertEquals(3, hebei.get(0).getId());
        assertEquals("衡水", hebei.get(10).getCityName());
        // a city's id is its code, which skips numbers
        assertEquals(184, DbTools.getCity(db, 18).get(0).getId());
        ArrayList<City> hainan = DbTools.getCity(db, 21);
        assertEquals(235, hainan.get(1).getId());
        assertEquals("三亚", hainan.get(1).getCityName());
        // pid 35 is one past the 34th province and gives an empty list, not an exception.
        assertTrue(DbTools.getCity(db, 35).isEmpty());

        // another helper on the same file finds the tables filled and adds no rows
        SQLiteDatabase again = new DbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The counts must equal the first reads: a second seeding would show as 68 provinces and
        // 22 cities.
        assertEquals(34, DbTools.getProvence(again).size());
        assertEquals(11, DbTools.getCity(again, 3).size());
        // Only the second connection is closed; the shared helper's database stays open.
        again.close();
    }
}
