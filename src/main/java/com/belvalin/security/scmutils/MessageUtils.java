/*
 * Static helpers that read the RESULT or MESSAGE field of the RESPONSE record in a received
 * message, with one pair of methods for xDataSet and one for xmlDataSet. Each method calls
 * openRecord("RESPONSE"), reads a single field with readRecord, then calls closeRecord before
 * returning the value.
 */
package com.belvalin.security.scmutils;

import com.belvalin.security.xmldb.xDataSet;
import com.belvalin.security.xmldb.xmlDataSet;

public class MessageUtils
{
	public static final String C_OK = "OK";
	public static final String C_ERROR = "ERROR";
	public static final String C_DATA = "DATA";
	
	public static String getCommandResult(xDataSet rcvMsg)
	{
		String result;
		rcvMsg.openRecord("RESPONSE");
		result = rcvMsg.readRecord("RESULT");
		rcvMsg.closeRecord();
		return result;
	}
	
	public static String getCommandMessage(xDataSet rcvMsg)
	{
		String result;
		rcvMsg.openRecord("RESPONSE");
		result = rcvMsg.readRecord("MESSAGE");
		rcvMsg.closeRecord();
		return result;
	}
	
	public static String getCommandResultXML(xmlDataSet rcvMsg)
	{
		String result;
		rcvMsg.openRecord("RESPONSE");
		result = rcvMsg.readRecord("RESULT");
		rcvMsg.closeRecord();
		return result;
	}
	
	public static String getCommandMessageXML(xmlDataSet rcvMsg)
	{
		String result;
		rcvMsg.openRecord("RESPONSE");
		result = rcvMsg.readRecord("MESSAGE");
		rcvMsg.closeRecord();
		return result;
	}
}
