/*
 * Date helpers that copy the input into a Calendar in the default time zone, change one field, and
 * return a new Date; there is also a before check that tolerates null.
 */
package com.lc.ibps.base.core.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public final class DateUtil {

	private DateUtil() {
	}

	/** 加减天数 */
	public static Date addDays(Date d, int days) {
		return set(d, Calendar.DAY_OF_MONTH, days, true);
	}

	/**
	 * a 是否早于 b（如“过期时间早于现在”即已过期）；任一为 null 时返回 false。
	 */
	public static boolean compare(Date a, Date b) {
		return a != null && b != null && a.before(b);
	}

	public static Date setHours(Date d, int v) {
		return set(d, Calendar.HOUR_OF_DAY, v, false);
	}

	public static Date setMinutes(Date d, int v) {
		return set(d, Calendar.MINUTE, v, false);
	}

	public static Date setSeconds(Date d, int v) {
		return set(d, Calendar.SECOND, v, false);
	}

	public static Date setMilliseconds(Date d, int v) {
		return set(d, Calendar.MILLISECOND, v, false);
	}

	/** 返回新日期，原日期不变 */
	private static Date set(Date d, int field, int value, boolean add) {
		Calendar c = Calendar.getInstance();
		// A null date throws NullPointerException here.
		c.setTime(d);
		if (add) {
			// add carries into larger fields, so adding one day to the last day of a month lands
			// on the first day of the next month.
			c.add(field, value);
		} else {
			// Calendar is lenient by default, so an out-of-range value such as hour 25 also
			// carries into the next day.
			c.set(field, value);
		}
		return c.getTime();
	}
}
