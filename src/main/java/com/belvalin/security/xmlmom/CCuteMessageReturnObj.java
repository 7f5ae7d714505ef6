/*
 * Holds a reply's message text and, optionally, its parsed dataset; setDataSet clears ds when
 * parsing returns a negative code.
 */
package com.belvalin.security.xmlmom;

import com.belvalin.security.xmldb.xDataSet;

public class CCuteMessageReturnObj {
	private String retMessage ;
	private xDataSet ds;
	public CCuteMessageReturnObj () {
		retMessage = "";
		ds = null;
	}
	public String getMessage() {
		return retMessage;
	}
	public void setMessage(String msg) {
		retMessage = msg;
	}
	public void setDataSet (byte[] bDataSet) {
		int ret=0;
		if (bDataSet != null) {
			ds = new xDataSet();
			ret = ds.openByteDataSet(bDataSet);
		}
		// A null argument leaves ret at 0, so any previously set dataset stays in place.
		if (ret<0) ds = null;
	}
	public xDataSet getDataSet () {
		return ds;
	}
}
