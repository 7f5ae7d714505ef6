/*
 * Formats a long with a DecimalFormat pattern in the default locale, e.g. "#,##0" turns 1234567
 * into "1,234,567".
 */
package com.belvalin.security.scmutils;

import java.text.DecimalFormat;

public class FormatUtils
{
	public static String FormatLong(long value, String pattern)
	{
		return new DecimalFormat(pattern).format(value);
	}
}
