/*
 * Lays out year, month and day WheelViews in a row of equal widths, listing years from 1900 to the
 * year read at construction, twelve months, and the days of the chosen month. One listener on the
 * year and month wheels rebuilds the day wheel with that month's real length whenever either
 * moves, so no impossible day can be selected. The string setters parse leading digits and move
 * one wheel each; set year and month before day, because changing either may clamp the day.
 * getSelectedDate reads the three wheel positions back as a zero-padded date.
 */
package com.obdevio.callwo.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;

/**
 * Year, month and day wheels side by side. The day wheel follows the chosen month, February
 * included in leap years. getSelectedDate gives "yyyy-MM-dd".
 */
public class DateSelectorWheelView extends LinearLayout {

    /**
     * Year wheel index 0 is this year, so every year/index conversion adds or subtracts it.
     */
    private static final int MIN_YEAR = 1900;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    /**
     * Read once in init; the year list does not grow if the view lives into a new year.
     */
    private int maxYear;

    public DateSelectorWheelView(Context context) {
        super(context);
        init(context);
    }

    public DateSelectorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateSelectorWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        maxYear = Calendar.getInstance().get(Calendar.YEAR);

        // One label per year from MIN_YEAR through maxYear inclusive, hence the +1.
        String[] years = new String[maxYear - MIN_YEAR + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (MIN_YEAR + i) + "年";
        }
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = String.format(Locale.US, "%02d月", i + 1);
        }

        yearWheel = addWheel(context, years);
        monthWheel = addWheel(context, months);
        // Starts with 31 days; the updateDays call at the end of init cuts this to the shown
        // month's length.
        dayWheel = addWheel(context, dayLabels(31));

        OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // WheelView notifies both for user scrolling and for setCurrentItem, so
                // programmatic changes also refresh the days.
                updateDays();
            }
        };
        yearWheel.addChangingListener(listener);
        monthWheel.addChangingListener(listener);

        // 1990-01-01 until a date is set
        yearWheel.setCurrentItem(1990 - MIN_YEAR);
        // Needed even after the setCurrentItem above, which notifies only on a real change and
        // ignores an index past the last year.
        updateDays();
    }

    private WheelView addWheel(Context context, String[] items) {
        WheelView wheel = new WheelView(context);
        wheel.setVisibleItems(5);
        wheel.setAdapter(new StrericWheelAdapter(items));
        // Width 0 with weight 1 splits the row equally among the three wheels.
        addView(wheel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    private static String[] dayLabels(int days) {
        String[] labels = new String[days];
        for (int i = 0; i < days; i++) {
            labels[i] = String.format(Locale.US, "%02d日", i + 1);
        }
        return labels;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // Clearing leaves day-of-month at 1; with today's day kept, setting February after a 31st
        // would roll into March and report 31 days.
        calendar.clear();
        calendar.set(Calendar.YEAR, getYear());
        // Month wheel indexes 0–11 match Calendar's zero-based MONTH directly.
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Read before setAdapter, which itself pulls an item past the new last index back to that
        // index.
        int day = dayWheel.getCurrentItem();
        // setAdapter keeps the day, or moves it to the month's last day
        dayWheel.setAdapter(new StrericWheelAdapter(dayLabels(days)));
        if (day >= days) {
            dayWheel.setCurrentItem(days - 1);
        }
    }

    private int getYear() {
        return MIN_YEAR + yearWheel.getCurrentItem();
    }

    /**
     * Values outside the wheel's range, or not numbers, are ignored.
     */
    public void setCurrentYear(String year) {
        Integer value = parse(year);
        if (value != null) {
            // E.g. "1990" gives index 90; a year outside the list gives an index the wheel
            // ignores.
            yearWheel.setCurrentItem(value - MIN_YEAR);
        }
    }

    public void setCurrentMonth(String month) {
        Integer value = parse(month);
        if (value != null) {
            // "1"–"12" map to indexes 0–11; "13" gives 12, which the wheel ignores.
            monthWheel.setCurrentItem(value - 1);
        }
    }

    public void setCurrentDay(String day) {
        Integer value = parse(day);
        if (value != null) {
            // A day past the current month's length, e.g. "31" in a 30-day month, is ignored by
            // the wheel.
            dayWheel.setCurrentItem(value - 1);
        }
    }

    /**
     * Empty or non-numeric text, or digits too large for an int, makes parseInt throw and gives
     * null; a leading minus fails the pattern but still parses, giving a negative index the wheel
     * ignores.
     */
    private static Integer parse(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Leading digits only, so "01 00:00:00" gives 1
            return Integer.parseInt(s.trim().replaceAll("^(\\d+).*$", "$1"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSelectedDate() {
        // Wheel indexes are zero-based, so one is added to month and day; fields are padded to
        // four, two and two digits.
        return String.format(Locale.US, "%04d-%02d-%02d", getYear(),
                monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
    }
}
