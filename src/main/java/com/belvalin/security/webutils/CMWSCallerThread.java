/*
 * Polls CMWSCaller for the queue keyed by id and sends at most one request per second, forever.
 */
package com.belvalin.security.webutils;

public class CMWSCallerThread extends Thread {
	/**
	 * Null selects the "NULL" queue.
	 */
	public String id = null;

	public void run() {
		Object objRequest = null;
		while (true) {
			objRequest = CMWSCaller.pop(id);
			if (objRequest != null) {
				CMWSCallerObject request = (CMWSCallerObject) objRequest;
				// Each request gets a fresh WSUtils, and so its own Axis Call and parameter list.
				WSUtils ws = new WSUtils();
				ws.invokeMap(request.wsdlurl, request.methodname, request.mHeader, request.mBody, request.timeout);
				ws = null;
			}
			// 休眠1s
			try {
				sleep(1000);// ms
			} catch (Exception ex) {

			}
		}
	}

}
