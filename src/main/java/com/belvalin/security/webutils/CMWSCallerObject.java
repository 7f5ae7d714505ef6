/*
 * One queued web service request, carried from WSCall to a worker.
 */
package com.belvalin.security.webutils;

import java.util.Map;

public class CMWSCallerObject {
	public String wsdlurl;
	public String methodname;
	public Map mHeader;
	public Map mBody;
	int timeout;
}
