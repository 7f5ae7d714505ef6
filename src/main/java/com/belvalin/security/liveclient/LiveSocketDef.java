/*
 * Plain settings holder; Timeout, Waittime, NoCommtime and CheckInv are milliseconds, and CheckInv
 * is later divided by 1000.
 */
package com.belvalin.security.liveclient;

public class LiveSocketDef {
	public String Ip                   =null;
	public int    Port                 =0;
	public int    Timeout              =0;
	public int    Waittime             =0;
	public int    NoCommtime           =0;
	public int    CheckInv             =0;
}
