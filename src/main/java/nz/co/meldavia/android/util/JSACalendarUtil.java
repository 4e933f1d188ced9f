package nz.co.meldavia.android.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date helpers.
 * @see Calendar
 */
public class JSACalendarUtil {
	
	/**
	 * Check whether two date objects represent the same day.
	 * <p>This is useful for comparing {@code java.sql.Date} dates (which only store 
	 * the year, month and day), and for ignoring additional time information in 
	 * a general {@code java.util.Date} (which stores date and time information).
	 * @param date1 The first object.
	 * @param date2 The second object.
	 * @return Whether the two objects represent the same day.
	 * @throws IllegalArgumentException when any of the parameters are {@code null}.
	 * @see Calendar#YEAR
	 * @see Calendar#DAY_OF_YEAR
	 * @see Date
	 * @see java.sql.Date
	 */
	public static boolean isIdenticalDate(final Date date1, final Date date2) {
		
		if(date1 == null || date2 == null) {
			throw new IllegalArgumentException();
		}
		
		// Both calendars use the default time zone, so "same day" is judged in the device's local
		// zone.
		final Calendar cal1 = Calendar.getInstance();
		final Calendar cal2 = Calendar.getInstance();
		
		cal1.setTime(date1);
		cal2.setTime(date2);
		
		// Year and day-of-year must both match. Day-of-year alone would be equal for the same date
		// in different years.
		if(cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) || 
				cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) return false;
		
		return true;
	}
	
	/**
	 * Check whether the date is today.
	 * @param date The date to check.
	 * @return Whether the date is today.
	 * @throws IllegalArgumentException when the date to check is {@code null}.
	 */
	public static boolean isToday(final Date date) {
		
		if(date == null) {
			throw new IllegalArgumentException();
		}
		
		// Compared against the current time, taken fresh on each call.
		return isIdenticalDate(date, new Date());
	}
	
	/**
	 * Check whether the date is yesterday.
	 * @param date The date to check.
	 * @return Whether the date is yesterday.
	 * @throws IllegalArgumentException when the date to check is {@code null}.
	 * @see Calendar#DATE
	 * @see #isToday(Date)
	 */
	public static boolean isYesterday(final Date date) {
		
		if(date == null) {
			throw new IllegalArgumentException();
		}
		
		// Starts at the current time in the default zone. add(DATE, -1) rolls the month and year
		// over, so 1 January becomes 31 December of the year before.
		final Calendar yesterdayCalendar = new GregorianCalendar();
		yesterdayCalendar.add(Calendar.DATE, -1);
		
		return isIdenticalDate(date, yesterdayCalendar.getTime());
	}
	
	/**
	 * Check whether the date is tomorrow.
	 * @param date The date to check.
	 * @return Whether the date is tomorrow.
	 * @throws IllegalArgumentException when the date to check is {@code null}.
	 * @see Calendar#DATE
	 * @see #isYesterday(Date)
	 */
	public static boolean isTomorrow(final Date date) {
		
		if(date == null) {
			throw new IllegalArgumentException();
		}
		
		final Calendar tomorrowCalendar = new GregorianCalendar();
		// The time of day is kept, but only the calendar day is compared.
		tomorrowCalendar.add(Calendar.DATE, 1);
		
		return isIdenticalDate(date, tomorrowCalendar.getTime());
	}
}
