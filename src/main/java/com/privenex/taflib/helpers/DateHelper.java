/*
 * Turns milliseconds since the epoch into a Calendar from getInstance, which uses the default time
 * zone and locale.
 */
package com.privenex.taflib.helpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateHelper {
	
	public static String TAG = DateHelper.class.getSimpleName();

	public static Calendar millisToCalendar(long millisSinceEpoche){
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(millisSinceEpoche);
		return  cal;
	}
}
