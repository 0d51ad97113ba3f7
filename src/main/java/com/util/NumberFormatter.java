/*
 * One shared integer NumberFormat for the default locale, created when the class loads.
 */
package com.util;

import java.text.NumberFormat;

public class NumberFormatter {
	/** Whole counts with grouping, such as 12,345. */
	public static final NumberFormat countFormat = NumberFormat.getIntegerInstance();
}
