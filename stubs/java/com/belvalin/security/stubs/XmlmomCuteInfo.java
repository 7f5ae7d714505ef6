package com.belvalin.security.stubs;

/*
 * Stands in for the procedures of the CuteInfo server, which cannot be had: pkgCuteInfo.CallUserAuth
 * and pkgCuteInfo.CallCuteInfo, dbSyncCalls that XmlmomServer.call() hands over. Answers hold the
 * records in the order cuteinfo.CuteInfoCaller reads them: RESPONSE, DATA{DATA}, then (CallCuteInfo)
 * one FILE{FILENAME, CONTENT (base64)} for each file that came with the call (XFILE preambles).
 * Started with XmlmomServer.
 */

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.util.Vector;

public class XmlmomCuteInfo {

	/** CallUserAuth(inBuf): DATA is inBuf. CallCuteInfo(inBuf): DATA is inBuf, then ";name:length" of each file. */
	public static xDataSet call(String proc, Vector p, XmlmomServer.Request req) {
		StringBuffer data = new StringBuffer(XmlmomServer.param(p, 0));
		boolean withFiles = proc.equals("pkgCuteInfo.CallCuteInfo");
		for (int i = 0; withFiles && i < req.fileNames.size(); i++) {
			data.append(';').append(req.fileNames.get(i)).append(':').append(((byte[]) req.fileData.get(i)).length);
		}
		xDataSet ds = XmlmomServer.response("OK", "OK");
		ds.AppendRecord("DATA");
		ds.EditRecord("DATA", data.toString());
		ds.PostRecord();
		for (int i = 0; withFiles && i < req.fileNames.size(); i++) {
			ds.AppendRecord("FILE");
			ds.EditRecord("FILENAME", (String) req.fileNames.get(i));
			ds.EditRecord("CONTENT", CodecUtils.byteToBase64((byte[]) req.fileData.get(i)));
			ds.PostRecord();
		}
		return ds;
	}
}
