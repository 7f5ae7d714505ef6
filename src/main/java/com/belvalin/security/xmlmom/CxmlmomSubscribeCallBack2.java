package com.belvalin.security.xmlmom;

/**
 * The default handler: prints the message and answers with its content.
 */
public class CxmlmomSubscribeCallBack2 implements CxmlmomSubscribeCallBack {
	public byte[] OnReceive(String oid, byte[] content) {
		System.out.println(oid);
		// Decodes with the platform charset; a null content throws here.
		System.out.println(new String(content));
		return content;
	}
}
