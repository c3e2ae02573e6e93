/*
 * Converts a Gregorian day, read in the default time zone, to a zero-padded Jalali date string
 * using only integer arithmetic.
 */
package com.brimelix.payamak;

import java.util.Calendar;
import java.util.Date;

public class Utilities {

	/** The Persian (Jalali) calendar date of a day, e.g. "1403/09/24". */
	public static String getCurrentShamsidate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int gy = cal.get(Calendar.YEAR), gm = cal.get(Calendar.MONTH) + 1, gd = cal.get(Calendar.DAY_OF_MONTH);
		// Cumulative days before each month in a non-leap year, indexed by month minus one.
		int[] daysBeforeMonth = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
		// From March on, the current year's February has already passed, so its leap day is
		// counted by using gy + 1 in the leap-year terms.
		int gy2 = gm > 2 ? gy + 1 : gy;
		// days since the Jalali epoch, then whole 33-year cycles, 4-year spans and years
		int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm - 1];
		int jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		// the first six months have 31 days, the next five 30, the last 29 or 30
		int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
		int jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
		return String.format("%04d/%02d/%02d", jy, jm, jd);
	}
}
