/*
 * Gives today's Jalali date as "year/MM/DD". todayShamsi reads the device calendar; toShamsi
 * counts days from the Gregorian date, then splits them into year, month and day.
 */
package ir.nornelor.goblin;

import java.util.Calendar;

/** Today's date in the Jalali (Shamsi) calendar. */
public class PersianDate {
	private static final int[] DAYS_BEFORE = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

	public String todayShamsi() {
		Calendar c = Calendar.getInstance();
		return toShamsi(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	static String toShamsi(int gy, int gm, int gd) {
		int gy2 = gm > 2 ? gy + 1 : gy;
		long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + DAYS_BEFORE[gm - 1];
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		// Fewer than 186 days left means the 31-day months 1 to 6, otherwise 30-day months from 7:
		// 200 gives month 7 + 14/30 = 7 and day 1 + 14 = 15, printed 07/15.
		int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
		int jd = 1 + (int) (days < 186 ? days % 31 : (days - 186) % 30);
		return jy + "/" + (jm < 10 ? "0" : "") + jm + "/" + (jd < 10 ? "0" : "") + jd;
	}
}
