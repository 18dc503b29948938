package com.prilaria.android.mcc.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the database (yyyy-MM-dd text columns) and for the screens' date labels.
 * Formatters are new on each call, since SimpleDateFormat is not thread safe.
 */
public class DateUtil {

	/**
	 * The format of every date column, e.g. "2012-03-05".
	 */
	public static DateFormat getDatabaseDateFormatter() {
		// Locale.US keeps stored dates in ASCII digits whatever the device locale is, so rows
		// written under one locale still parse under another.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	/**
	 * E.g. "March 5, 2012".
	 */
	public static DateFormat getLongDateFormatter() {
		// The default locale is used here, so month names follow the device language. This format
		// is for display only, never for stored text.
		return new SimpleDateFormat("MMMM d, yyyy");
	}

	/**
	 * E.g. "Mon, Mar 5, 2012".
	 */
	public static DateFormat getShortDateLongFormatter() {
		return new SimpleDateFormat("EEE, MMM d, yyyy");
	}

	/**
	 * Now, time of day included.
	 */
	public static Calendar getToday() {
		return Calendar.getInstance();
	}

	/**
	 * The same day at 00:00:00.000 local time.
	 */
	public static Date tidyDate(Date date) {
		// The calendar uses the default time zone, so "same day" means the same local day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static boolean isToday(Date date) {
		return isDaysFromToday(date, 0);
	}

	/**
	 * E.g. "Monday, March 5". With relativeDays, today, yesterday and tomorrow are shown as
	 * "Today", "Yesterday" and "Tomorrow".
	 */
	public static String dateToDayOfWeekString(Date date, boolean relativeDays) {
		if (relativeDays) {
			if (isDaysFromToday(date, 0)) {
				return "Today";
			}
			if (isDaysFromToday(date, -1)) {
				return "Yesterday";
			}
			if (isDaysFromToday(date, 1)) {
				return "Tomorrow";
			}
		}
		return new SimpleDateFormat("EEEE, MMMM d").format(date);
	}

	/**
	 * Whether the date falls on the local calendar day the given number of days from today.
	 */
	private static boolean isDaysFromToday(Date date, int days) {
		Calendar day = getToday();
		// Adding to DATE rolls across month and year ends. For example, March 1 minus one day is
		// the last day of February.
		day.add(Calendar.DATE, days);
		// A null date is never today. Both sides are cut to midnight, so the time of day does not
		// matter.
		return date != null && tidyDate(date).equals(tidyDate(day.getTime()));
	}
}
