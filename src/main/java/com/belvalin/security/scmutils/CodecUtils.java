/*
 * Base64 and MD5 helpers for message bytes, where null input gives null. Encoding uses the basic
 * encoder with no line breaks. Decoding uses the MIME decoder, which skips line breaks.
 */
package com.belvalin.security.scmutils;

import java.security.MessageDigest;
import java.util.Base64;

public class CodecUtils
{
	public static String byteToBase64(byte[] b)
	{
		if (b == null) return null;
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] base64ToByte(String s)
	{
		if (s == null) return null;
		return Base64.getMimeDecoder().decode(s);
	}

	/**
	 * One line of text with no line break, so a message can travel as a single line.
	 */
	public static String EncodeBytes(byte[] b)
	{
		return byteToBase64(b);
	}

	public static byte[] DecodeBytes(byte[] b)
	{
		if (b == null) return null;
		return base64ToByte(new String(b));
	}

	public static byte[] DecodeBytes(String s)
	{
		return base64ToByte(s);
	}

	public static String md5String(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < d.length; i++)
				buf.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
			return buf.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String generateVerifyCode(String s)
	{
		return md5String(s);
	}
}
