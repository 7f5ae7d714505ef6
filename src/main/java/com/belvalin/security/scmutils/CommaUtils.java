/*
 * Each parse refills the public vector from scratch; count and get read the fields of the last
 * parse.
 */
package com.belvalin.security.scmutils;

import java.util.Vector;

/**
 * Splits text on a literal separator, keeping empty fields.
 */
public class CommaUtils
{
	public Vector vector = new Vector();
	private String separator = ",";

	public CommaUtils()
	{
	}

	public CommaUtils(String separator)
	{
		this.separator = separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public void parse(String s)
	{
		vector.clear();
		// Null or empty text leaves no fields at all, rather than one empty field.
		if (s == null || s.length() == 0) return;
		int start = 0;
		int pos = s.indexOf(separator);
		while (pos >= 0)
		{
			vector.add(s.substring(start, pos));
			start = pos + separator.length();
			pos = s.indexOf(separator, start);
		}
		// The rest after the last separator is always added: "a,,b," gives "a", "", "b", "", and
		// text with no separator gives one field.
		vector.add(s.substring(start));
	}

	public int count()
	{
		return vector.size();
	}

	public String get(int i)
	{
		return (String) vector.get(i);
	}
}
