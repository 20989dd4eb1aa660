package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torlatro.commons.audit.AuditFieldClass;

import java.util.LinkedHashMap;

import org.junit.Test;

public class AppearanceUtilsTest {

	enum Audit implements AuditFieldClass {
		TEXT("text"), STAT("stat_lux_");

		final String definition;

		Audit(String definition) {
			this.definition = definition;
		}

		public String getClassDefinition() {
			return definition;
		}
	}

	@Test
	public void parsesIntentsAndAuditProperties() throws Exception {
		String appearance = "ex:com.example.scan(mode='qr', limit=/data/max) minimal";
		assertEquals("com.example.scan", AppearanceUtils.extractIntentName(appearance));
		LinkedHashMap<String, String> parameters = AppearanceUtils.extractIntentParameters(appearance);
		assertEquals("{mode='qr', limit=/data/max}", parameters.toString());

		assertEquals(Audit.STAT, AppearanceUtils.getAuditClass("class=stat_lux_mean; p=50", Audit.values()));
		assertEquals("50", AppearanceUtils.getValue("p", "class=stat_lux_mean; p=50", ";", "="));
		assertNull(AppearanceUtils.getAuditClass("class=video", Audit.values()));
	}

	@Test
	public void rejectsRepeatedOrNamelessParameters() {
		for (String params : new String[] { "(a=1, a=2)", "(=1)", "(a)" }) {
			try {
				AppearanceUtils.extractParamsKeyValueMap(params);
				fail(params);
			} catch (Exception expected) {
			}
		}
	}

}
