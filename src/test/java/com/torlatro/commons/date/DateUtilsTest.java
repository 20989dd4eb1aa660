package com.torlatro.commons.date;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DateUtilsTest {

	static Date utc(int year, int month, int day, int hour) {
		return new DateTime(year, month, day, hour, 30, DateTimeZone.UTC).toDate();
	}

	@Test
	public void dividesATimeSpanIntoUtcPeriods() {
		List<Date> days = DateUtils.divideToPeriods(utc(2024, 2, 28, 10), utc(2024, 3, 1, 0), PeriodEnum.day);
		assertEquals(3, days.size());
		assertEquals(new DateTime(2024, 2, 29, 0, 0, DateTimeZone.UTC).toDate(), days.get(1));

		// 2024-01-03 is a Wednesday: its ISO week starts on Monday 2024-01-01.
		assertEquals(new DateTime(2024, 1, 1, 0, 0, DateTimeZone.UTC).toDate(), PeriodEnum.week.truncate(utc(2024, 1, 3, 12)));
		assertEquals(new DateTime(2023, 12, 1, 0, 0, DateTimeZone.UTC).toDate(), PeriodEnum.month.truncate(utc(2023, 12, 31, 23)));
	}

}
