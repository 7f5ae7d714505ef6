package com.belvalin.security.scmutils;

import java.io.File;

public class FileOpt
{
	/**
	 * Adds a trailing separator when the folder lacks one; an empty name stays empty.
	 */
	public static String Dir2Path(String dir)
	{
		if (dir == null || dir.length() == 0) return dir;
		// Either slash counts, whatever File.separator is on this platform.
		if (dir.endsWith("/") || dir.endsWith("\\")) return dir;
		return dir + File.separator;
	}
}
