package com.belvalin.security.xmlmom;

/**
 * Handler of the messages that reach this client; for a waiting (p2p) message its return is the
 * reply, null meaning refused.
 */
public interface CxmlmomSubscribeCallBack {
	/**
	 * The default handler returns content unchanged, so echoing the message is the baseline reply.
	 */
	public byte[] OnReceive(String oid, byte[] content);
}
