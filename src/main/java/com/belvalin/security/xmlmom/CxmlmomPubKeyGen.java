package com.belvalin.security.xmlmom;

/**
 * Hands out ids from one process-wide counter; the first call returns "1", the next "2".
 */
public class CxmlmomPubKeyGen {
	static private long lastID = 0;

	/**
	 * A new id, unique in the process.
	 */
	static synchronized public String getNewID() {
		lastID++;
		return Long.toString(lastID);
	}
}
