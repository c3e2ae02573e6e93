/*
 * Checks Utilities.getCurrentShamsidate against known Gregorian-to-Jalali dates, including the
 * edges of years and months.
 */
package com.brimelix.payamak;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class UtilitiesTest {
    /**
     * Calendar counts months from 0, hence m - 1, and the time of 12:00 keeps the instant well
     * away from midnight on either side of the wanted day.
     */
    static String jalali(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, 12, 0);
        return Utilities.getCurrentShamsidate(c.getTime());
    }

    @Test
    public void convertsGregorianDaysToJalali() {
        assertEquals("1348/10/11", jalali(1970, 1, 1));
        assertEquals("1379/12/11", jalali(2001, 3, 1));
        assertEquals("1403/01/01", jalali(2024, 3, 20));
        assertEquals("1403/09/24", jalali(2024, 12, 14));
        // 1403 is a leap year: Esfand has 30 days
        assertEquals("1403/12/30", jalali(2025, 3, 20));
        assertEquals("1404/01/01", jalali(2025, 3, 21));
        // Shahrivar, the sixth month, has 31 days, so the next day starts Mehr as 1404/07/01.
        assertEquals("1404/06/31", jalali(2025, 9, 22));
        assertEquals("1404/07/01", jalali(2025, 9, 23));
    }
}
