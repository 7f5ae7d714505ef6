package com.belvalin.security.xmlmom;

import com.belvalin.security.scmutils.CodecUtils;

/**
 * Hands one published message, its CONTENT base64-decoded, to the client's handler.
 */
public class CSubscribeTaskThread extends Thread {
	private String oid;
	private String content;

	public void init(String oid, String content) {
		this.oid = oid;
		this.content = content;
	}

	public void run() {
		byte[] b = CodecUtils.base64ToByte(content);
		// f_subCallBack wins when set; otherwise f_subCallBack2 must be set, or the call throws a
		// NullPointerException.
		if (CxmlmomReg.f_subCallBack == null) {
			CxmlmomReg.f_subCallBack2.OnReceive(oid, b);
		} else {
			CxmlmomReg.f_subCallBack.OnReceive(oid, b);
		}
	}
}
