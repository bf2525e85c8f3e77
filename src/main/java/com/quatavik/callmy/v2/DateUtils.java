/*
 * Formats dates for display relative to today, using the device's locale date and time formats.
 * setContext must run first: it builds the formatters only once, so later calls keep the formats
 * taken from the first context.
 */
package com.quatavik.callmy.v2;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DateUtils {
    private static DateFormat weekDayFormat;

    public static void setContext(Context context) {
        if (weekDayFormat == null) {
            weekDayFormat = new SimpleDateFormat("EEE");
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
        }
    }

    private static DateFormat dateFormat;
    private static DateFormat timeFormatter;

    public static boolean isToday(DateTime dateTime) {
        return new LocalDate().toDateTimeAtStartOfDay().equals(dateTime.withTimeAtStartOfDay());
    }

    public static boolean isWithinTheLastSevenDays(DateTime dateTime) {
        final DateTime startOfWeek = new LocalDate().minusDays(7).toDateTimeAtStartOfDay();
        // Strict isBefore on day starts: dates from six days ago up to today pass, while a date
        // exactly seven days ago fails.
        return startOfWeek.isBefore(dateTime.withTimeAtStartOfDay());
    }

    public static String getDayString(Date dateTime) {
        // Today shows only the time, the previous six days the short weekday name, and anything
        // older the locale date.
        if (isToday(new DateTime(dateTime)))
            return timeFormatter.format(dateTime);
        else if (isWithinTheLastSevenDays(new DateTime(dateTime)))
            return weekDayFormat.format(dateTime);
        return dateFormat.format(dateTime);
    }

    public static String getLongString(Date date) {
        return String.format("%s, %s @ %s", weekDayFormat.format(date), dateFormat.format(date), timeFormatter.format(date));
    }
}
