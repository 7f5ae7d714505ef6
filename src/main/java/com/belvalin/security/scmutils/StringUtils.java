package com.belvalin.security.scmutils;

public class StringUtils
{
	/**
	 * Replaces every literal occurrence of from; no regular expression is involved.
	 */
	public static String replaceAll(String src, String from, String to)
	{
		// A null or empty from returns src unchanged.
		if (src == null || from == null || from.length() == 0) return src;
		return src.replace(from, to);
	}
}
