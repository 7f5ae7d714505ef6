/*
 * Local host helpers that fall back to the loopback address or "localhost" when the host name
 * cannot be resolved.
 */
package com.belvalin.security.scmutils;

import java.net.InetAddress;

public class NetUtils
{
	/**
	 * This host's IPv4 address as 8 hex digits, "7f000001" for 127.0.0.1.
	 */
	public static String getLocalIPHex()
	{
		byte[] b;
		try
		{
			b = InetAddress.getLocalHost().getAddress();
		}
		catch (Exception e)
		{
			b = InetAddress.getLoopbackAddress().getAddress();
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			buf.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return buf.toString();
	}

	public static String getLocalName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}
}
