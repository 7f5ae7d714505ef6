/*
 * Starts the XML-RPC callback server through xWebServer, returning its 0 or -1.
 */
package com.belvalin.security.xmlmom;

import com.belvalin.security.webutils.xWebServer;

/**
 * The XML-RPC callback server.
 */
public class xbRPCServer {
	public int init(String ip, int port) {
		xWebServer w = new xWebServer();
		return w.init(ip, port);
	}
}
