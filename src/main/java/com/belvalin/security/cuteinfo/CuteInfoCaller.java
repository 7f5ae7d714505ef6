/*
 * Sends requests through a shared xmlmom transaction connection to two remote procedures and
 * copies their text results into the caller's StringBuffer. Both call methods open the connection
 * on first use. Each fills a parameter object with the procedure name and the input, and on a
 * negative return code appends the error message instead of data. The file variant also writes
 * each returned file, base64-decoded, under a receive folder, but only after checking that the
 * resolved path stays inside that folder.
 */
package com.belvalin.security.cuteinfo;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.xmldb.xDataSet;
import com.belvalin.security.xmlmom.CCuteMessageParamObj;
import com.belvalin.security.xmlmom.CCuteMessageReturnObj;
import com.belvalin.security.xmlmom.CxmlmomConnection;
import com.belvalin.security.xmlmom.CxmlmomReg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CuteInfoCaller {
	
	/**
	 * Set by startCuteInfoCaller to the registry's shared connection; once it is non-null, later
	 * starts return at once.
	 */
	private CxmlmomConnection conn=null;
	
	public void startCuteInfoCaller(){
		if(conn!=null) return;
		CxmlmomReg.init(false);
		CxmlmomReg.xconn.initTransactionClientOnly();
		conn=CxmlmomReg.xconn;
	}
	
	public void stopCuteInfoCaller(){
	}
	
	
	public int CuteInfoCallAuth(String inBuf,StringBuffer outBuf){
		if(conn==null) startCuteInfoCaller();
		
		CCuteMessageParamObj param=new CCuteMessageParamObj();
		CCuteMessageReturnObj retObj=new CCuteMessageReturnObj();
		param.pgName="pkgCuteInfo.CallUserAuth";
		param.paramList.add(inBuf);
		int ret=conn.cmdCall(param, retObj);
		if(ret < 0) {
			outBuf.append(retObj.getMessage());
		}
		else {
			xDataSet ds=retObj.getDataSet();
			ds.openRecord("DATA");
			outBuf.append(ds.readRecord("DATA"));
			ds.closeRecord();
			ds.closeDataSet();
		}
		
		return ret;
	}
	
	
	public int CuteInfoCall(String inBuf,String inFilename,String inRecvPath,StringBuffer outBuf){
		if(conn==null) startCuteInfoCaller();
		
		CCuteMessageParamObj param=new CCuteMessageParamObj();
		CCuteMessageReturnObj retObj=new CCuteMessageReturnObj();
		param.pgName="pkgCuteInfo.CallCuteInfo";
		param.paramList.add(inBuf);
		if(inFilename!=null && inFilename.length() > 0)
			param.fileList.add(inFilename);
		int ret=conn.cmdCall(param, retObj);
		if(ret < 0) {
			outBuf.append(retObj.getMessage());
		}
		else {
			xDataSet ds=retObj.getDataSet();
			// Record 1 carries the DATA text, and each record from index 2 up to recordCount-1
			// carries one returned file.
			ds.openRecord(1);
			String retData=ds.readRecord("DATA");
			ds.closeRecord();
			for(int i=2;i<ds.recordCount();++i){
				ds.openRecord(i);
				String fn=ds.readRecord("FILENAME");
				String content=ds.readRecord("CONTENT");
				ds.closeRecord();
				// A failed save replaces the result text and forces -1, but the loop still saves
				// the remaining files.
				if(this.writeToFile(inRecvPath, fn, content) < 0) {
					retData="Save File Error";
					ret = -1;
				}
			}
			ds.closeDataSet();
			outBuf.append(retData);
		}
		
		return ret;
	}	
	
	private int writeToFile(String path,String fn,String content) {
		// Adds a separator when one is missing, so path recv and name a.txt become recv/a.txt.
		if(! path.endsWith("/") && ! path.endsWith("\\")) {
			path = path + "/";
		}
		fn=path + fn;
		File f = new File(fn);
		if(! isInsideFolder(new File(path), f)) return -1;
		if(f.exists()) f.delete(); 
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(f);
			byte[] b = CodecUtils.base64ToByte(content);
			os.write(b);
			os.close();
			return 0;
		} catch (Exception e) {
			if(os!=null){
				try {
					os.close();
				} catch (Exception e1) {
				}
			}
		}
		return -1;
	}
	
	private static boolean isInsideFolder(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops /data/recv from accepting /data/recv2/x as a child.
			if(! base.endsWith(File.separator)) base = base + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
