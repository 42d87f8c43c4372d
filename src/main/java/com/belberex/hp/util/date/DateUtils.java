/*
 * Formats and parses dates with SimpleDateFormat, building a new formatter on each call, in the
 * default time zone and locale. Several methods take a time-only "HH:mm" string and prefix today's
 * "yyyy-MM-dd " date before parsing it. Failure handling differs by method: parseDate falls back
 * to the current time, the day-shift methods return null, todayTimeToMillis returns 0 and
 * compactDateToDash returns its input unchanged.
 */
package com.belberex.hp.util.date;

import com.belberex.hp.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间帮助类
 */
public class DateUtils {

    /** "yyyy-MM-dd" */
    public static final String FORMAT_DATE_01 = "yyyy-MM-dd";
    /** "yyyy/MM/dd" */
    public static final String FORMAT_DATE_02 = "yyyy/MM/dd";
    /** "yyyyMMdd" */
    public static final String FORMAT_DATE_03 = "yyyyMMdd";
    /** "HH:mm:ss" */
    public static final String FORMAT_TIME = "HH:mm:ss";
    /** "HH:mm" */
    public static final String FORMAT_SIMPLE_TIME = "HH:mm";
    /** "yyyy-MM-dd HH:mm" */
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm";

    /** "%tY%tm%td */
    public static final String YYYYMMDD = "%1$tY%1$tm%1$td";
    /** "%tY%tm%td%tH%tM%tS */
    public static final String YYYYMMDDHHMMSS = "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS";

    
    public static String formatDate(long mill, String format) {  
        Date date = new Date(mill);  
        SimpleDateFormat simpleDate = new SimpleDateFormat(format);  
        return simpleDate.format(date);  
    } 
    
    /**
     * 格式化日期
     * 
     * @param date
     * @param format
     * @return
     */
    public static String formatDate(Date date, String format) {
        SimpleDateFormat simpleDate = new SimpleDateFormat(format);
        return simpleDate.format(date);
    }

    /**
     * Uses the deprecated Date constructor, where year counts from 1900 and month from 0, so year
     * 100 and month 0 mean January of year 2000.
     */
    public static String formatDate(int year, int month, int day, String format) {
        Date date = new Date(year, month, day);
        return formatDate(date, format);
    }

    /**
     * 格式化日期
     * 
     * @param dateStr
     * @param format
     * @return
     */
    public static String formatDate(String dateStr, String oldformat, String format) {
        // A bare time such as "08:30" becomes today's date, a space and "08:30", parsed as
        // "yyyy-MM-dd HH:mm".
        if (FORMAT_SIMPLE_TIME.equals(oldformat)) {
            dateStr = new SimpleDateFormat(FORMAT_DATE_01 + " ").format(new Date()) + dateStr;
            oldformat = FORMAT_DATE_TIME;
        }
        // parseDate does not return null here, so an unparsable input is formatted as the current
        // time.
        Date date = parseDate(dateStr, oldformat);
        dateStr = formatDate(date, format);
        return dateStr;
    }

    /**
     * 格式化日期
     * 
     * @param dateStr
     * @param format
     * @return
     */
    public static long formatDateToMill(String dateStr, String oldformat, String format) {
        if (FORMAT_SIMPLE_TIME.equals(oldformat)) {
            dateStr = new SimpleDateFormat(FORMAT_DATE_01 + " ").format(new Date()) + dateStr;
            oldformat = FORMAT_DATE_TIME;
        }
        Date date = parseDate(dateStr, oldformat);
        // Formatting and re-parsing cuts the value to the precision of format; with "yyyy-MM-dd"
        // the result is local midnight of that day in milliseconds.
        return parseDate(formatDate(date, format), format).getTime();
    }

    /**
     * 解析日期
     * 
     * @param dateStr
     * @param format
     * @return
     */
    public static Date parseDate(String dateStr, String format) {
        Date date = null;
        try {
            // An empty input and any parse error both give the current time, not an exception.
            if (!StringUtils.isEmpty(dateStr)) {
                SimpleDateFormat simpleDate = new SimpleDateFormat(format);
                date = simpleDate.parse(dateStr);
            } else {
                date = new Date();
            }
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    public static String formatMilliSeconds(long milliSecondsTime, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // long is boxed and formatted directly.
        return dateFormat.format(milliSecondsTime);
    }

    
    
    
    /**
     * 获取当前日期
     * 
     * @param formatTemplate
     * @return
     */
    public static String getCurrentDate(String formatTemplate) {
        String nowDate = "";
        SimpleDateFormat format = new SimpleDateFormat(formatTemplate);
        Date nowTime = new Date();

        nowDate = format.format(nowTime);

        return nowDate;
    }

    /**
     * 毫秒转换为日期字符串
     * 
     * @param milliseconds
     * @param patten
     * @return String
     */
    public static String millConvertToDateStr(long milliseconds, String patten) {
        DateFormat format = new SimpleDateFormat(patten);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return format.format(calendar.getTime());
    }

    /**
     * 获取前一天日期
     * 
     * @param currDay
     * @return
     */
    public static String getTheDayBefore(String currDay, String formatTemplate) {
        // Returns null when currDay does not parse; adding -1 to DATE carries across month and
        // year, so the first of a month gives the last day of the month before.
        SimpleDateFormat sdf = new SimpleDateFormat(formatTemplate);
        String putDate = null;
        try {
            Date date = sdf.parse(currDay);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -1);
            date = calendar.getTime();
            putDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return putDate;
    }

    /**
     * 获取下一天日期
     * 
     * @param currDay
     * @return
     */
    public static String getTheDayAfter(String currDay) {
        // Same as the two-argument getTheDayAfter, but with the pattern fixed to "yyyy-MM-dd".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String putDate = null;
        try {
            Date date = sdf.parse(currDay);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, 1);
            date = calendar.getTime();
            putDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return putDate;
    }

    public static Long todayTimeToMillis(String time) {
        // time must be "HH:mm"; it is joined with today's date, and 0 is returned when parsing
        // fails.
        String dateStr = new SimpleDateFormat(FORMAT_DATE_01 + " ").format(new Date()) + time;
        SimpleDateFormat formart = new SimpleDateFormat(FORMAT_DATE_TIME);
        Long millis = 0L;
        try {
            Date date = formart.parse(dateStr);
            millis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static String compactDateToDash(String date) {
        // Turns "yyyyMMdd" into "yyyy-MM-dd"; parsing is lenient by default, so an out-of-range
        // day rolls into the next month instead of failing.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_03);

        // 格式化日期
        SimpleDateFormat formart = new SimpleDateFormat(FORMAT_DATE_01);
        try {
            Date dateTemp = format.parse(date);

            date = formart.format(dateTemp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static int getYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(Calendar.YEAR);
    }

    public static int getMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // java历法中月份为0~11
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // 本年的第几天
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 获取今天
     * 
     * @param formatTemplate
     *            格式模板
     * @return
     */
    public static String getToday(String formatTemplate) {
        return new SimpleDateFormat(formatTemplate).format(new Date());
    }

    /**
     * 获取当前时间
     * 
     * @param formatTemplate
     *            格式模板
     * @return
     */
    public static String getCurrTime(String formatTemplate) {
        return new SimpleDateFormat(formatTemplate).format(new Date());
    }

    /**
     * 获取明天
     * 
     * @param formatTemplate
     *            格式模板
     * @return
     */
    public static String getTomorrow(String formatTemplate) {
        SimpleDateFormat df = new SimpleDateFormat(formatTemplate);
        Calendar calendar = Calendar.getInstance();
        // The time of day is kept, and adding one day rolls over the end of the year.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return df.format(calendar.getTime());
    }

    /**
     * 获取昨天
     * 
     * @param formatTemplate
     *            格式模板
     * @return
     */
    public static String getYesterday(String formatTemplate) {
        SimpleDateFormat df = new SimpleDateFormat(formatTemplate);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return df.format(calendar.getTime());
    }

    /**
     * 获取下一天日期
     * 
     * @param currDay
     * @return
     */
    public static String getTheDayAfter(String currDay, String formatTemplate) {
        // Returns null when currDay does not match formatTemplate; the result uses the same
        // pattern as the input.
        SimpleDateFormat sdf = new SimpleDateFormat(formatTemplate);
        String putDate = null;
        try {
            Date date = sdf.parse(currDay);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, 1);
            date = calendar.getTime();
            putDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return putDate;
    }

}
