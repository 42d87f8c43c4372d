/*
 * Date helpers built on SimpleDateFormat. Each call creates its own formatter, so no formatter is
 * shared between threads. Every method uses the default locale and time zone, except
 * formatMillisInZone, which sets the zone it is given.
 */
package com.belberex.hp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
    public static String formatMillis(long milli, String format) {
        Date date = new Date(milli);
        return (new SimpleDateFormat(format)).format(date);
    }

    /**
     * The Calendar round trip gives the same instant as new Date(milli); only the formatter's zone
     * changes the output. For example, milli 0 with "HH:mm" in UTC gives "00:00".
     */
    public static String formatMillisInZone(long milli, TimeZone tz, String format) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    public static String formatNow(String format) {
        return (new SimpleDateFormat(format)).format(new Date());
    }

    /**
     * Expects "yyyy-MM-dd". Adding one day rolls over month and year ends. If parsing fails, the
     * error is logged and the method returns null.
     */
    public static String nextDay(String time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String s = null;
        try {
            Date d = f.parse(time);
            Calendar c = new GregorianCalendar();
            c.setTime(d);
            c.add(Calendar.DAY_OF_MONTH, 1);
            s = f.format(c.getTime());
        } catch (Exception e) {
            Logger.logThrowable("DateUtils", e);
        }
        return s;
    }

    /**
     * Converts "yyyyMMdd" to "yyyy-MM-dd". If parsing fails, the error is logged and the input is
     * returned unchanged.
     */
    public static String compactDateToDash(String date) {
        String newDate = date;
        try {
            Date d = new SimpleDateFormat("yyyyMMdd").parse(date);
            newDate = new SimpleDateFormat("yyyy-MM-dd").format(d);
        } catch (ParseException ex) {
            Logger.logThrowable("DateUtils", ex);
        }
        return newDate;
    }

    /**
     * Gives the same result as formatNow.
     */
    public static String formatCurrent(String formatStyle) {
        return (new SimpleDateFormat(formatStyle)).format(new Date());
    }
}
