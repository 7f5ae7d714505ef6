/*
 * Holds the program name and positional parameters that CMClient.cmdCall serializes into one call;
 * fileList starts empty.
 */
package com.belvalin.security.xmlmom;

import java.util.ArrayList;

public class CCuteMessageParamObj {
	
	public String pgName;
	public ArrayList paramList;
	public ArrayList fileList;
	
	public CCuteMessageParamObj() {
		pgName = "";
		paramList = new ArrayList ();
		fileList = new ArrayList ();
	}
}
