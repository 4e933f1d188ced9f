package com.sytelix.android.tas.util;

import android.content.Context;

import com.sytelix.android.tas.R;

import java.util.Date;

/**
 * Time descriptions.
 */
public class TASTimeUtil {

    private static final long HOUR_MILLIS = 3600000L;
    private static final long MINUTE_MILLIS = 60000L;

    /**
     * @return the time from now until the date, in whole hours from an hour on and in minutes
     * below that, or the overdue word once the date has passed
     */
    public static String getTimeDescriptionCurrentToGiven(Context context, Date date) {
        long timeLeft = date.getTime() - new Date().getTime();
        if (timeLeft <= 0) {
            return context.getString(R.string.overdue);
        }
        return timeLeft >= HOUR_MILLIS ? context.getString(R.string._h_hours, timeLeft / HOUR_MILLIS)
                : context.getString(R.string._m_minutes, timeLeft / MINUTE_MILLIS);
    }
}
