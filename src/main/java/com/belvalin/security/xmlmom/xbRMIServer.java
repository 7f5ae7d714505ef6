package com.belvalin.security.xmlmom;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RMI callback server: a registry on the port, holding this object under C_NAME.
 */
public class xbRMIServer implements xbRMIInterface {
	static public final String C_NAME = "xbRMIServer";
	/**
	 * Keeps the exported object from being collected.
	 */
	static private xbRMIServer exported = null;

	public int init(String ip, int port) {
		try {
			// Must be set before the export so the stub carries this address.
			if (ip != null && ip.length() > 0) System.setProperty("java.rmi.server.hostname", ip);
			// Fails if a registry already runs on this port, in which case -1 is returned; init
			// therefore succeeds only once per port.
			Registry registry = LocateRegistry.createRegistry(port);
			// The object is exported on the same port as the registry.
			xbRMIInterface stub = (xbRMIInterface) UnicastRemoteObject.exportObject(this, port);
			registry.rebind(C_NAME, stub);
			exported = this;
			return 0;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return -1;
		}
	}

	public String rpcCall(String message) throws RemoteException {
		try {
			return CCommProtocol.doCommandXML("RMI", message);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
}
