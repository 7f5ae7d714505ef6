/*
 * Builds identifier strings from the current time, a SecureRandom number and this machine's MAC
 * address. getNewGUID15 joins the millisecond clock as 9 base-36 digits with a non-negative random
 * int as 6 base-36 digits. getLSH prefixes "1" to make 16 characters, and getLSH32 puts the MAC
 * address and "0000" in front. The MAC is looked up once, by running ipconfig /all or ifconfig and
 * scanning the start of the output, and is then cached in MacAddress.
 */
package com.belvalin.security.scmutils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

public class SeqUtils
{
	private static SecureRandom seeder = new SecureRandom();
	/**
	 * Holds the MAC plus "0000" and is filled on the first getLSH32 call.
	 */
	private static String MacAddress = null;


	
	public static String getNewGUID15()
	{
		int seed = seeder.nextInt();
		// Makes the int non-negative for base-36 formatting; six base-36 digits reach
		// 2,176,782,335, which is above Integer.MAX_VALUE.
		if(seed < 0) seed = -seed;
		return new StringBuffer()
		            .append(base36FormatLong(System.currentTimeMillis(), 9))
		            .append(base36FormatInt(seed, 6)).toString();
	}

	public static String getLSH()
	{
		return new StringBuffer().append("1").append(getNewGUID15()).toString();
	}
	
	public static String getLSH32()
	{
		// With a 12-digit MAC, the result is 12 + 4 + 16 = 32 characters.
		if(MacAddress == null)
		{
			String mac = GetMac();
			MacAddress = new StringBuffer().append(mac).append("0000").toString();
		}
		
		return new StringBuffer().append(MacAddress).append(getLSH()).toString();
	}
	
	/**
	 * Values longer than len are kept whole, not cut.
	 */
	private static String base36FormatInt(int in, int len)
	{
		String str = Integer.toString(in, 36);
		return new StringBuffer().append(padString(str, len))
													.append(str).toString();
	}

	private static String base36FormatLong(long in, int len)
	{
		String str = Long.toString(in, 36);
		return new StringBuffer().append(padString(str, len))
			.append(str).toString();
	}
	
  /**
   * Returns only the zeros needed to reach len, not the padded value, and callers append the value
   * after it; for example, "a" with len 3 gives "00" and then "00a".
   */
  private static String padString(String value, int len)
	{
		StringBuffer buff = new StringBuffer();
		if(value.length() < len)
		  for (int k = 0; k < (len - value.length()); k++)
				buff.append("0");
    return buff.toString();
	}
	
	public static String GetMac()
	{
		String os = System.getProperty("os.name");
		os = os.toLowerCase();
		String mac = null;
		if(os.indexOf("windows") >= 0)
			mac = GetWindowsMac();
		else mac = GetLinuxMac();
		// Twelve zeros keep the identifier the same length when no address is found; dashes and
		// colons are then passed to StringUtils.replaceAll with an empty replacement.
		if(mac == null) return "000000000000";
		mac = StringUtils.replaceAll(mac, "-", "");
		mac = StringUtils.replaceAll(mac, ":", "");
		return mac;
	}
	
	private static String GetWindowsMac()
	{
		try
		{
			Process p = Runtime.getRuntime().exec("ipconfig /all");
			InputStream stdin = p.getInputStream();
			byte[] bytes = new byte[1024];
			// A single read of up to 1024 bytes is examined, so the address must appear near the
			// start of the command output.
			stdin.read(bytes);
			p.destroy();
			String netdata = new String(bytes);
			netdata = procWindowsAll(netdata.toUpperCase());	
			if(netdata == null) return null;
			else return netdata.trim();
		}
		catch(IOException e)
		{
			System.out.println(new StringBuffer().append("Get Hardware Info : ").append(e.getMessage()).toString());
		}
		return null;
	}
	
	private static String GetLinuxMac()
	{
		try
		{
			Process p = Runtime.getRuntime().exec("ifconfig");
			InputStream stdin = p.getInputStream();
			byte[] bytes = new byte[1024];
			stdin.read(bytes);
			p.destroy();
			String netdata = new String(bytes);
			netdata = procLinuxAll(netdata.toUpperCase());	
			if(netdata == null) return null;
			else return netdata.trim();
		}
		catch(IOException e)
		{
			System.out.println(new StringBuffer().append("Get Hardware Info : ").append(e.getMessage()).toString());
		}
		return null;
	}
	                                  
	public static String procLinuxAll(String str)
	{
		int startPos;
		// Skips "HWADDR" and one following character, then takes 17 characters, the length of six
		// two-digit groups with five separators.
		startPos = str.indexOf("HWADDR");
		if(startPos > 0) return str.substring(startPos + 7, 
		                                      startPos + 7 + 17);
		else return null;
	}
	
	public static String procWindowsAll(String str)
	{
		
		int startPos;
		startPos = str.indexOf("PHYSICAL ADDRESS");
		if(startPos > 0) str = str.substring(startPos + 16);
		else if(startPos < 0) return null;
		// After the label, skips the colon and one following character, then takes 17 characters,
		// enough for six dash-separated hex pairs.
		startPos = str.indexOf(":");
		if(startPos > 0) return str.substring(startPos + 2, 
		                                      startPos + 2 + 17);
		else return null;
	}
}
