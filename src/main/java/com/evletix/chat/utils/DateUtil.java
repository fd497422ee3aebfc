/*
 * Turns a yyyyMMddHHmmss timestamp into a short chat-list label by comparing its calendar day with
 * today. getFriendlyDate slices the timestamp into a yyyy-MM-dd day and asks daysBetween for its
 * distance to today. For distances of two to seven days it asks getDayOfWeek for the weekday.
 */
package com.evletix.chat.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {
    /**
     * 获取日期是一周的第几天
     *
     * @param day 年月日格式：2015-05-06
     * @return 1：周日，2：周一，3：周二...7, 周六
     */
    public static int getDayOfWeek(String day) {
        // parseDateOnly yields null for text it cannot parse, so day must be in yyyy-MM-dd form.
        Date date = parseDateOnly(day);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 计算两个日期之间相差的天数(2015-06-10、2015-05-01等这种格式)
     */
    public static long daysBetween(String bdate, String smdate) {
        if (smdate == null || smdate.equals("") || bdate == null || bdate.equals("")) {
            return 0;
        }
        // Both dates are parsed in UTC, so each is a midnight with no daylight-saving shift and
        // the difference divides into whole days. 2015-06-10 and 2015-05-01 give 40 in either
        // order, because of Math.abs. Null or empty input gives 0, and unparseable text throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date_smdate = null;
        Date date_bdate = null;
        try {
            date_smdate = sdf.parse(smdate);
            date_bdate = sdf.parse(bdate);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return Math.abs((date_smdate.getTime() - date_bdate.getTime())
                / (24 * 60 * 60 * 1000));
    }

    /**
     * 格式化日期，根据日期显示不同时间格式
     *
     * @param date 格式统一为年月日时分秒：20140325164209 或 20130401023234
     */
    public static String getFriendlyDate(String date) {
        String friendlyDate = null;
        Calendar c = Calendar.getInstance();
        // Today is taken in GMT+8, while daysBetween parses both dates in UTC.
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

        // Month and day are not zero-padded (for example 2015-6-3); the yyyy-MM-dd parser in
        // daysBetween still reads them as numbers.
        String nowYear = String.valueOf(c.get(Calendar.YEAR));
        String nowMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
        String nowDay = String.valueOf(c.get(Calendar.DATE));

        try {
            // Expects at least 12 characters: 20150603164209 splits into 2015, 06, 03, 16 and 42.
            // A shorter or null string throws, and the method then returns null.
            String dateDay = date.substring(6, 8);
            String dateYear = date.substring(0, 4);
            String dateMonth = date.substring(4, 6);
            String dateHour = date.substring(8, 10);
            String dateMiniute = date.substring(10, 12);

            dateYear = dateYear + "-" + dateMonth + "-" + dateDay;
            nowYear = nowYear + "-" + nowMonth + "-" + nowDay;
            long day = daysBetween(dateYear, nowYear);

            // The distance is absolute, so future dates are labelled the same way. With today as
            // 2015-06-10, the example is 7 days away and shows its weekday, 星期三. A distance of 0
            // shows 16:42, 1 shows the yesterday label, and 8 or more shows 2015-06-03.
            if (day == 0) {
                friendlyDate = dateHour + ":" + dateMiniute;
            } else if (day == 1) {
                friendlyDate = "昨天";
            } else if (day <= 7) {
                int weekDay = getDayOfWeek(dateYear);
                switch (weekDay) {
                    case 1:
                        friendlyDate = "星期日";
                        break;
                    case 2:
                        friendlyDate = "星期一";
                        break;
                    case 3:
                        friendlyDate = "星期二";
                        break;
                    case 4:
                        friendlyDate = "星期三";
                        break;
                    case 5:
                        friendlyDate = "星期四";
                        break;
                    case 6:
                        friendlyDate = "星期五";
                        break;
                    case 7:
                        friendlyDate = "星期六";
                        break;
                }
            } else {
                friendlyDate = dateYear;
            }

        } catch (Exception e) {
            e.printStackTrace();
            friendlyDate = null;
        }

        return friendlyDate;
    }

    private static Date parseDateOnly(String day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.parse(day, new ParsePosition(0));
    }
}
