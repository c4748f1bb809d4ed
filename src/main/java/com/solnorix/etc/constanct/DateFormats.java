/*
 * Supplies fixed-pattern date formatters in two forms: shared static SimpleDateFormat instances
 * built once when the class loads, and ThreadLocal holders whose initialValue creates a fresh
 * SimpleDateFormat for each thread on its first get(). Both forms use the default locale, but the
 * static ones take it at class load and the holders take it at each thread's first get(). Several
 * patterns exist in both forms, while the compact-millis and dot-separated patterns exist only as
 * holders.
 */
package com.solnorix.etc.constanct;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Common date time formats.<br/>
 * These formats are <b>NOT</b> thread-safe,
 * please use them only on UI thread or create a new format object yourself instead.<br/>
 * If you concern about thread-safety, use ThreadLocal version.
 */
public class DateFormats {
    /**
     * HH is the 24-hour field, so these patterns need no AM/PM marker.
     */
    public static final DateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public static final DateFormat secondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final DateFormat compactDayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    /**
     * Digits only with no separators, so the output is 14 characters for a four-digit year, and
     * string order matches time order.
     */
    public static final DateFormat compactSecondFormat= new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static final DateFormat compactDashSecondFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

    /**
     * Format: yyyyMMddHHmmssSSS
     */
    public static final ThreadLocal<DateFormat> compactMillisFormatHolder = new ThreadLocal<DateFormat>() {
        // Runs once per thread, on that thread's first get() or after remove(), so each thread
        // keeps reusing its own formatter afterwards.
        @Override
        protected DateFormat initialValue() {
            return createCompactMillisFormat();
        }

        protected DateFormat createCompactMillisFormat() {
            // SSS adds three millisecond digits, so the output is 17 characters for a four-digit
            // year.
            return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        }
    };

    /**
     * Format: yyyy.MM.dd HH:mm:ss
     */
    public static final ThreadLocal<DateFormat> dotSecondFormatHolder = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createDotSecondFormat();
        }

        protected DateFormat createDotSecondFormat() {
            // Same fields as secondFormatHolder, but with dots between the date parts.
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        }
    };

    /**
     * Format: yyyy-MM-dd HH:mm
     */
    public static final ThreadLocal<DateFormat> minuteFormatHolder = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createMinuteFormat();
        }

        protected DateFormat createMinuteFormat() {
            // Same pattern as the static minuteFormat; use this holder when the formatter is used
            // from more than one thread.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        }
    };

    /**
     * Format: yyyy-MM-dd HH:mm:ss
     */
    public static final ThreadLocal<DateFormat> secondFormatHolder = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createSecondFormat();
        }

        protected DateFormat createSecondFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
    };

    /**
     * Format: yyyyMMdd-HHmmss
     */
    public static final ThreadLocal<DateFormat> compactDashSecondFormatHolder = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createCompactDashSecondFormat();
        }

        protected DateFormat createCompactDashSecondFormat() {
            // The hyphen splits eight date digits from six time digits.
            return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        }
    };

    /**
     * Format: yyyyMMdd
     */
    public static final ThreadLocal<DateFormat> compactDayFormatHolder = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createCompactDayFormat();
        }

        protected DateFormat createCompactDayFormat() {
            return new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        }
    };

    /**
     * Format: yyyy-MM-dd
     */
    public static final ThreadLocal<DateFormat> dayFormatHolder = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createDayFormat();
        }

        protected DateFormat createDayFormat() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
    };
}
