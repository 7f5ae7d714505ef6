package com.belvalin.security.xmlmom;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote object of the RMI callback server: takes an encoded message, returns the encoded
 * answer.
 */
public interface xbRMIInterface extends Remote {
	/**
	 * Failures on the server side reach the caller as RemoteException.
	 */
	public String rpcCall(String message) throws RemoteException;
}
