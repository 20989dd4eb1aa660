/*
 * Holds the settings for formatting ids (prefix, suffix, digit count, and whether capital letters
 * are allowed) as a mutable bean.
 */
package com.torlatro.commons.datasets.json;

public class IdFormatOptions {
	private String prefix;
	private String suffix;
	/**
	 * When the setters are never called, this primitive defaults to 0 and allowCapitalLetters to
	 * false.
	 */
	private int numberOfDigits;
	private boolean allowCapitalLetters;

	public int getNumberOfDigits() {
		return numberOfDigits;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}
	
	public boolean isAllowCapitalLetters() {
		return allowCapitalLetters;
	}
	
	public void setAllowCapitalLetters(boolean allowCapitalLetters) {
		this.allowCapitalLetters = allowCapitalLetters;
	}

	public void setNumberOfDigits(int numberOfDigits) {
		this.numberOfDigits = numberOfDigits;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
