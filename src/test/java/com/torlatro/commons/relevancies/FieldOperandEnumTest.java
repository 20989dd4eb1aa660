package com.torlatro.commons.relevancies;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldOperandEnumTest {

	@Test
	public void buildsRelevanceConditions() {
		assertEquals("selected(${fruit}, 'apple')",
				FieldOperandEnum.EQUAL.operate(FieldGroupEnum.SELECT_ONE, "${fruit}", "apple", SecondOperandEnum.VALUE));
		assertEquals("${name} != 'Ana'", FieldOperandEnum.NOT_EQUAL.operate(
				FieldGroupEnum.ALL_KNOWN_EXCEPT_CALCULATE_CALCULATE_HERE, "${name}", "Ana", SecondOperandEnum.VALUE));
		assertEquals("${age} > ${min}", FieldOperandEnum.GREATER.operate(FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN,
				"${age}", "${min}", SecondOperandEnum.FIELD));
		assertEquals("regex(${code},'^A\\.1.*$')",
				FieldOperandEnum.BEGINS.operate(null, "${code}", "A.1", SecondOperandEnum.VALUE));
		assertEquals("string-length(${code}) < string-length('abc')",
				FieldOperandEnum.SHORTER.operate(null, "${code}", "abc", SecondOperandEnum.VALUE));
	}

	@Test
	public void quotesOnlyNumbersLeftUnquotedForUnknownFields() {
		assertEquals("${x} = 12.5",
				FieldOperandEnum.EQUAL.operate(FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN, "${x}", "12.5", SecondOperandEnum.VALUE));
		assertEquals("${x} = '12a34'",
				FieldOperandEnum.EQUAL.operate(FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN, "${x}", "12a34", SecondOperandEnum.VALUE));
		assertEquals("${x} < '1-2'",
				FieldOperandEnum.LESS.operate(FieldGroupEnum.CALCULATE_HERE_OR_UNKNOWN, "${x}", "1-2", SecondOperandEnum.VALUE));
	}

}
