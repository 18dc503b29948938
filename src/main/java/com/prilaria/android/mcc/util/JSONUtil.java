package com.prilaria.android.mcc.util;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Contains helper methods for dealing with the types of values we get from the webservice JSON APIs we call.
 */
public class JSONUtil {

	/**
	 * Turns a date string provided by the MCC APIs into a Date object.
	 * Handles translation to the device's local timezone time.
	 * 
	 * @param inString
	 *            The date string from the API.
	 * 
	 * @return A Date object set to the local time zone or null if the given string is null or "null"
	 */
	public static Date getDateFromJSONString(String inString) {

		Date returnDate = null;
		if (inString == null)
			return null;

		if (inString.equals("null"))
			return null;

		// indexOf returns -1 when there is no "(", so i becomes 0 and parsing starts at the
		// beginning of the string.
		int i = inString.indexOf("(");
		i++;

		long msecsSince1970 = 0;
		boolean done = false;

		char offsetSign = '0';
		// Digits build the epoch milliseconds until the first non-digit. That character is kept in
		// offsetSign, since it may be the sign of a time zone offset.
		for (; i < inString.length() && !done; i++) {
			char c = inString.charAt(i);
			if (c >= '0' && c <= '9') {
				msecsSince1970 *= 10;
				msecsSince1970 += (c - '0');
			} else {
				offsetSign = inString.charAt(i);
				done = true;
			}
		}

		done = false;
		long millisecsOffset = 0;
		if (offsetSign == '-' || offsetSign == '+') {
			boolean forward = (offsetSign == '+');
			for (; i < inString.length() && !done; i++) {
				char c = inString.charAt(i);
				if (c >= '0' && c <= '9') {
					millisecsOffset *= 10;
					millisecsOffset += (c - '0');
				} else {
					done = true;
				}
			}

			// The offset is in hhmm form, and dividing by 100 keeps only whole hours. For example,
			// "-0530" gives 530 / 100 = 5, so minutes are dropped. That becomes -5 * 3600000 =
			// -18000000 ms.
			millisecsOffset = (millisecsOffset / 100);

			if (!forward)
				millisecsOffset = -millisecsOffset;

			millisecsOffset *= DateUtils.HOUR_IN_MILLIS;

		}

		Calendar calendar = Calendar.getInstance();

		TimeZone tz = calendar.getTimeZone();

		// Apply the offset given in the date string from the server and
		// then correct back by the local timezone offset, since a Date
		// object displays itself in the local timezone.

		int msecsLocalOffset = tz.getOffset(msecsSince1970 + millisecsOffset);
		// Example: server time 0 with "+0100" and a local offset of 0 gives 0 - 0 + 3600000. The
		// Date then shows 01:00 local wall-clock time.
		long localTime = msecsSince1970 - msecsLocalOffset + millisecsOffset;

		returnDate = new Date(localTime);

		return returnDate;

	}

	/**
	 * Turns a date value to a date string for JSON calls.
	 * 
	 * 
	 * @param inDate date to convert.
	 * 
	 * @return A string for JSON date calls
	 */
	public static String getJSONStringForDate(Date inDate) {

		if (inDate == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();

		int msecsLocalOffset = tz.getOffset(inDate.getTime());

		// "/Date(1317181200000)/";
		long msecsOfDate = inDate.getTime() + msecsLocalOffset;
		return "/Date(" + msecsOfDate + ")/";

	}

	
}
