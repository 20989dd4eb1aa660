package com.torlatro.commons.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurrencyTest {

	@Test
	public void formatsReceiptAmountsPerCurrency() {
		assertEquals(Currency.USD, Currency.fromSymbol(Currency.USD.getSymbol()));
		assertEquals(String.format("%.2f", 12.5f), Currency.USD.formatAmountForReceipts("12.5"));
		assertEquals("99", Currency.fromSymbol(Currency.INR.getSymbol()).formatAmountForReceipts(99.9f));
	}

}
