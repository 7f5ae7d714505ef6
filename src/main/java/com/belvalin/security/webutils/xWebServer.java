package com.belvalin.security.webutils;

import com.belvalin.security.xmlmom.CCommProtocol;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.xmlrpc.WebServer;

/**
 * An XML-RPC server whose handler "RPC2" passes each rpcCall to CCommProtocol.doCommandXML.
 */
public class xWebServer {

	/**
	 * Public and static with a public method, so the XML-RPC server can reach rpcCall by
	 * reflection under the name "RPC2.rpcCall".
	 */
	public static class RPC2 {
		public String rpcCall(String message) throws IOException {
			return CCommProtocol.doCommandXML("XMLRPC", message);
		}
	}

	/**
	 * Returns 0, or -1 when the server cannot start; a null ip listens on every address.
	 */
	public int init(String ip, int port) {
		try {
			WebServer ws = null;
			if (ip == null) {
				ws = new WebServer(port);
			} else {
				// A host name that cannot be resolved throws here, and init returns -1.
				ws = new WebServer(port, InetAddress.getByName(ip));
			}
			ws.addHandler("RPC2", new RPC2());
			// The WebServer reference is not kept, so nothing in this class can stop the server
			// later.
			ws.start();
			return 0;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return -1;
		}
	}
}
