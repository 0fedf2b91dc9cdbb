/*
 * Turns a millisecond duration into a localized phrase, such as a count of minutes followed by the
 * ago suffix. The constructor loads every unit phrase from string resources through the
 * application context, turning the plural forms into MessageFormat patterns with a {0}
 * placeholder. time picks a phrase by thresholds, and join attaches the optional prefix and
 * suffix.
 */
package com.solvirio.topplaces.Util;

import android.content.Context;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;

import java.text.MessageFormat;

public class TimeAgo {

    /**
     * Both prefixes stay null, so join skips them and only the suffixes ever appear.
     */
    private String prefixAgo = null;
    private String suffixAgo;
    private String day;
    private String days;
    private String hour;
    private String hours;
    private String minute;
    private String minutes;
    private String month;
    private String months;
    private String prefixFromNow = null;
    private String seconds;
    private String second;
    private String suffixFromNow;
    private String year;
    private String years;


    public TimeAgo() {
        // Needs Application.getContext() to return a context at construction time; a null one
        // would throw a NullPointerException on the next line.
        final Context context = Application.getContext();
        suffixAgo = context.getString(R.string.ago);
        day = context.getString(R.string.a_day);
        days = "{0} " + context.getString(R.string.days);
        hour = context.getString(R.string.about_an_hour);
        hours = "{0} " + context.getString(R.string.hours);
        minute = context.getString(R.string.about_a_minute);
        minutes = "{0} " + context.getString(R.string.minutes);
        month = context.getString(R.string.about_a_month);
        months = "{0} " + context.getString(R.string.months);
        seconds = "{0} " + context.getString(R.string.seconds);
        second = context.getString(R.string.less_than_a_minute);
        suffixFromNow = "from now";
        year = context.getString(R.string.about_a_year);
        years = "{0} " + context.getString(R.string.years);
    }

    public String timeAgo(long timestamp) {
        // The duration is positive for past timestamps. Because nowIsZero is false, a future
        // timestamp still gets the ago suffix.
        return time(System.currentTimeMillis() - timestamp, false);
    }
    public String time(long duration, boolean nowIsZero) {
        String prefix;
        String suffix;

        // Only with nowIsZero does a negative duration take its absolute value and switch to the
        // from-now wording. Otherwise negative values fall into the smallest bucket.
        if (nowIsZero && duration < 0) {
            duration = Math.abs(duration);
            prefix = prefixFromNow;
            suffix = suffixFromNow;
        } else {
            prefix = prefixAgo;
            suffix = suffixAgo;
        }

        final double seconds = duration / 1000;
        final double minutes = seconds / 60;
        final double hours = minutes / 60;
        final double days = hours / 24;
        final double years = days / 365;

        // Thresholds are tested in order. For example, 150000 ms is 150 seconds or 2.5 minutes,
        // which rounds to 3 minutes. 40 days gives the single-month phrase, 100 days gives
        // floor(100/30) = 3 months, and 400 days (about 1.1 years) is still under 1.3 and reads as
        // one year.
        final String words =
                (seconds < 45 ? second :
                        seconds < 90 ? minute :
                                minutes < 45 ? MessageFormat.format(this.minutes, Math.round(minutes)) :
                                        minutes < 90 ? hour :
                                                hours < 24 ? MessageFormat.format(this.hours, Math.round(hours)) :
                                                        hours < 48 ? day :
                                                                days < 30 ? MessageFormat.format(this.days, Math.floor(days)) :
                                                                        days < 60 ? month :
                                                                                days < 365 ? MessageFormat.format(months, Math.floor(days / 30)) :
                                                                                        years < 1.3 ? year :
                                                                                                MessageFormat.format(this.years, Math.floor(years))
                );

        return join(prefix, words, suffix);
    }

    /**
     * A single space is added only between parts that are present, so a null or empty prefix and
     * suffix leave words unchanged.
     */
    public String join(String prefix, String words, String suffix) {
        final StringBuilder result = new StringBuilder();
        if(prefix != null && prefix.length() > 0) {
            result.append(prefix).append(' ');
        }

        result.append(words);

        if(suffix != null && suffix.length() > 0) {
            result.append(' ').append(suffix);
        }

        return result.toString();
    }
}
