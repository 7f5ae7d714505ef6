package com.belvalin.security.scmutils;

import java.util.Vector;

/**
 * A list of strings; unless built with true, a string already held is not added again.
 */
public class CStringList
{
	private Vector list = new Vector();
	private boolean bDuplicate = false;

	public CStringList()
	{
	}

	public CStringList(boolean bDuplicate)
	{
		this.bDuplicate = bDuplicate;
	}

	public void add(String s)
	{
		// contains compares with equals, so duplicates are found by content at the cost of a scan
		// per add.
		if (!bDuplicate && list.contains(s)) return;
		list.add(s);
	}

	public int count()
	{
		return list.size();
	}

	public String val(int i)
	{
		return (String) list.get(i);
	}

	public void remove(int i)
	{
		list.remove(i);
	}

	public void clear()
	{
		list.clear();
	}

	public void assignlist(CStringList src)
	{
		// Appends rather than replaces, and this list's duplicate rule applies to each added
		// string.
		for (int i = 0; i < src.count(); i++)
			add(src.val(i));
	}
}
