package com.torlatro.commons.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryUtilsTest {

	@Test
	public void reportsTheMachinesMemoryThroughFree() throws Exception {
		assertTrue(MemoryUtils.getOSFreeMemoryReport().get(0).contains("total"));
		double used = MemoryUtils.getPhysicalMemoryUtilizationForOS();
		assertTrue(String.valueOf(used), used > 0 && used < 1);
		assertTrue(MemoryUtils.getOSFreeMemoryReportAsString("\n").startsWith(" "));
	}

}
