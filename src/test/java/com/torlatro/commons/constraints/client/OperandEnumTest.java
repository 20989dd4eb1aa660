package com.torlatro.commons.constraints.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OperandEnumTest {

	@Test
	public void buildsConstraintComparisonsForTheFieldType() {
		assertEquals(". != ${other}", OperandEnum.DIFFERENT.operate(".", "${other}"));
		assertEquals("string-length(.) > string-length(${code})", OperandEnum.LONGER.operate(".", "${code}"));
		assertEquals(FieldType.NUMERIC, FieldType.getByTypeFilter(3));
		assertEquals(FieldType.TEXT, FieldType.getByLabel(ConstraintMessages.CONSTRAINT_LABEL_TEXT));
	}

}
