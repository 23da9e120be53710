/*
 * Formats file sizes, dates and elapsed times for display through one shared instance. The
 * formatters are static fields that the private constructor fills while the class initializes its
 * instance field. They all use the default locale at that moment, so a later locale change does
 * not reach them. Callers get the instance from getInstance, and its format methods only read
 * those shared formatters.
 */
package com.telnerex.mobile.base.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DisplayFormatter
{
    /**
     * Must stay declared before the formatter fields. Its constructor assigns them during static
     * initialization, and those fields have no initializers of their own, so nothing resets them
     * afterwards.
     */
    private static DisplayFormatter instance = new DisplayFormatter();

    private static DateFormat dateFormat;
    private static DateFormat dateTimeFormat;
    private static DateFormat monthDayFormat;
    private static DateFormat monthYearFormat;
    private static NumberFormat numberFormat;


    private DisplayFormatter()
    {
        dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        monthDayFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        monthYearFormat = new SimpleDateFormat("MMM-yyyy", Locale.getDefault());
        // Two fraction digits are forced, so 1536 bytes prints as "1.50 KB" in an English locale.
        // Digits and separators follow the default locale.
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
    }
    public static DisplayFormatter getInstance()
    {
        return instance;
    }

    /**
     * Units step down by powers of 1024 from PB, and the first threshold met decides. Below 1024
     * the value is truncated with intValue, so 1023.9 gives "1023 Bytes" and 0.4 gives "0 Bytes".
     * A null argument throws on unboxing.
     */
    public String formatSize(Double bytes)
    {
        Double bytesInPrecision = 0.0;
        if (bytes >= 1125899906842624d)
        {
            bytesInPrecision = bytes / 1125899906842624d;
            return numberFormat.format(bytesInPrecision) + " PB";
        }
        if (bytes >= 1099511627776d)
        {
            bytesInPrecision = bytes / 1099511627776d;
            return numberFormat.format(bytesInPrecision) + " TB";
        }
        if (bytes >= 1073741824d)
        {
            bytesInPrecision = bytes / 1073741824d;
            return numberFormat.format(bytesInPrecision) + " GB";
        }
        if (bytes >= 1048576d)
        {
            bytesInPrecision = bytes / 1048576d;
            return numberFormat.format(bytesInPrecision) + " MB";
        }
        if (bytes >= 1024d)
        {
            bytesInPrecision = bytes / 1024d;
            return numberFormat.format(bytesInPrecision) + " KB";
        }
        if (bytes.intValue() == 0)
            return "0 Bytes";

        return bytes.intValue() + " Bytes";
    }



    public String formatDate(long timestamp)
    {
        return dateFormat.format(new Date(timestamp));
    }
    public String formatDateTime(long timestamp)
    {
        return dateTimeFormat.format(new Date(timestamp));
    }
    public String formatMonthYear(long timestamp)
    {
        return monthYearFormat.format(new Date(timestamp));
    }

    /**
     * Elapsed milliseconds are divided by 60.0, floored, then divided by 1000 in long arithmetic,
     * which yields whole minutes. For example, 5,400,000 ms becomes 90,000, then 90 minutes, then
     * "1 hour ago". A timestamp in the future gives a negative count and "Just now".
     */
    public String formatTimeAgo(long timestamp)
    {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        Calendar date = Calendar.getInstance(Locale.getDefault());
        date.setTimeInMillis(timestamp);
        long minutes = (long)Math.floor((now.getTimeInMillis() - date.getTimeInMillis()) / 60.0) / 1000;
        if (minutes < 1)
            return "Just now";
        if (minutes < 60)
            return Long.toString(minutes) + (minutes == 1 ? " minute" : " minutes") + " ago";
        long hours = (long)Math.floor(minutes / 60.0);
        if (hours < 24)
            return hours + (hours == 1 ? " hour" : " hours") + " ago";
        long days = (long)Math.floor(hours / 24.0);
        if (days < 30)
            return days + (days == 1 ? " day" : " days") + " ago";

        // Months are 30-day blocks and years are 365-day blocks, so 45 days gives 1 month. 360 to
        // 364 days give 12 months but 0 years, which lands in the "a year ago" branch along with
        // 365 to 729 days.
        long months = (long)Math.floor(days / 30.0);
        if (months < 12)
            return months + " month ago";

        long years = (long)Math.floor(days / 365.0);
        if (years == 1 || years == 0)
            return "a year ago";

        return years + " years ago";
    }
}
