package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class CalendarUtilsTest {

	@Test
	public void findsTheNextMonthlyLimitsReset() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -3);
		start.set(Calendar.DAY_OF_MONTH, 10);
		Calendar reset = CalendarUtils.getLimitsNextResetDate(start);

		assertEquals(10, reset.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, reset.get(Calendar.HOUR_OF_DAY));
		int days = CalendarUtils.daysUntilDate(reset);
		assertTrue(String.valueOf(days), days >= 0 && days <= 31);
	}

}
