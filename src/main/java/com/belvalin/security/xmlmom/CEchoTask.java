package com.belvalin.security.xmlmom;

import java.util.TimerTask;

/**
 * Logs in again with the stored name and password while not logged in.
 */
public class CEchoTask extends TimerTask {
	/**
	 * Runs on each timer tick; all the work happens in echoServer on the shared xconn.
	 */
	public void run() {
		CxmlmomReg.xconn.echoServer();
	}
}
