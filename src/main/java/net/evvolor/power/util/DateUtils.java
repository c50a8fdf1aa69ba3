package net.evvolor.power.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.evvolor.power.R;
import net.evvolor.power.manager.AppBootstrap;

/**
 * @ClassName: DateUtils
 * @Description: 日期工具类
 */
public class DateUtils {

    /**
     * @param date 时间戳
     * @return 返回开始时间到现在所用的天数
     */
    @NonNull
    public static int getDaysBetween(long date) {
        // Zero or negative timestamps count as no days.
        if (date <= 0) {
            return 0;
        }

        // Counts calendar-day boundaries in the default time zone, not elapsed 24-hour spans. In
        // the same year, day 32 to day 35 gives 3. Across years the date is taken as the earlier
        // one, its year with its own length and each later year as 365 days: day 360 of a 365-day
        // year to day 5 of the next year gives 365 - 360 + 5 = 10.
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeInMillis(date);
        Calendar now = Calendar.getInstance();

        int nowYear = now.get(Calendar.YEAR);
        int nowDay = now.get(Calendar.DAY_OF_YEAR);
        int dateTimeYear = dateTime.get(Calendar.YEAR);
        int dateTimeDay = dateTime.get(Calendar.DAY_OF_YEAR);
        //跨年数
        int yearN = Math.abs(dateTimeYear - nowYear);
        if (yearN > 0) {
            return dateTime.getActualMaximum(Calendar.DAY_OF_YEAR) - dateTimeDay + nowDay + (yearN - 1) * 365;
        } else {
            return yearN * 365 + Math.abs(dateTimeDay - nowDay);
        }
    }

    /**
     * 返回距今多久的描述
     *
     * @param date 时间戳
     * @return 返回字符串
     */
    public static String getTimeAgo(long date) {
        // Integer division truncates, so 90 minutes gives 1 hour. Under a minute, or a future
        // date, shows the scanning-now text.
        long diff = System.currentTimeMillis() - date;
        long daysBetween = diff / (24 * 60 * 60 * 1000);
        long hours = diff / (60 * 60 * 1000);
        long minutes = diff / (60 * 1000);
        Context context = AppBootstrap.getContext();
        String finalString;
        if (daysBetween > 0) {
            finalString = daysBetween + context.getString(R.string.days_ago);
        } else if (hours > 0) {
            finalString = hours + context.getString(R.string.hours_ago);
        } else if (minutes > 0) {
            finalString = minutes + context.getString(R.string.minutes_ago);
        } else {
            finalString = context.getString(R.string.scanning_now);
        }

        return finalString;
    }

    public static String getTimeAgoShort(long date) {
        long diff = System.currentTimeMillis() - date;
        long daysBetween = diff / (24 * 60 * 60 * 1000);
        long hours = diff / (60 * 60 * 1000);
        long minutes = diff / (60 * 1000);
        Context context = AppBootstrap.getContext();
        String finalString;
        if (daysBetween > 0) {
            finalString = daysBetween + context.getString(R.string.days_ago);
        } else if (hours > 0) {
            finalString = hours + context.getString(R.string.hours_ago);
        } else {
            // Never shows less than 1 minute, even for a future date.
            finalString = Math.max(minutes, 1) + context.getString(R.string.minutes_ago);
        }
        return finalString;
    }

    private static SimpleDateFormat dateFormat;

    /**
     * 根据情况显示时间
     * 如果是今天就显示今天
     * 如果是昨天就显示昨天
     * 其他情况按日期显示
     *
     * @param date 日期
     * @return String
     */
    @NonNull
    public static String getDateLabel(long date) {
        // Uses elapsed 24-hour spans, not calendar days: 30 hours ago is "yesterday", and 48 hours
        // or more shows yyyy-MM-dd.
        long daysBetween = (System.currentTimeMillis() - date) / (24 * 60 * 60 * 1000);
        Context context = AppBootstrap.getContext();
        String finalString;
        if (daysBetween > 1) {
            Date day = new Date(date);
            // Created on first use and reused by later calls.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            finalString = dateFormat.format(day);
        } else if (daysBetween > 0) {
            finalString = context.getString(R.string.yesterday);
        } else {
            finalString = context.getString(R.string.today);
        }
        return finalString;
    }

}
