package com.belvalin.security.xmlmom;

import com.belvalin.security.xmldb.xDataSet;

import java.io.File;

/**
 * One file upload still to be done, kept as a file named after fileID in
 * CxmlmomReg.SysRootPath + CxmlmomReg.fileDir until CFileTask takes it.
 */
public class CFileStore {
	public String fileID = "";
	public String fileName = "";
	public String fileDesc = "";
	public String ServerID = "";
	public int blockSize = 0;

	public void setValue(String fileID, String fileName, String serverID, String fileDesc, int blockSize) {
		this.fileID = fileID;
		this.fileName = fileName;
		this.ServerID = serverID;
		this.fileDesc = fileDesc;
		this.blockSize = blockSize;
	}

	/**
	 * The file is named after fileID, so saving another store with the same ID replaces it.
	 * Returns 0, or -1 when writing fails.
	 */
	public int toFile() {
		File dir = new File(CxmlmomReg.SysRootPath + CxmlmomReg.fileDir);
		dir.mkdirs();
		xDataSet ds = new xDataSet();
		ds.createNewDataSet(null);
		ds.AppendRecord("STORE");
		ds.EditRecord("FILEID", fileID);
		ds.EditRecord("FILENAME", fileName);
		ds.EditRecord("SERVERID", ServerID);
		ds.EditRecord("FILEDESC", fileDesc);
		ds.EditRecord("BLOCKSIZE", Integer.toString(blockSize));
		ds.PostRecord();
		int ret = ds.toFile(new File(dir, fileID).getPath());
		ds.closeDataSet();
		return ret;
	}

	/**
	 * Loads a store that toFile saved; -1 when the file cannot be read.
	 */
	public int fromFile(String fn) {
		xDataSet ds = new xDataSet();
		if (ds.readXMLFile(fn) < 0) return -1;
		if (ds.openRecord("STORE") < 0) {
			ds.closeDataSet();
			return -1;
		}
		try {
			// readRecord gives "" for a missing field. An empty BLOCKSIZE fails parseInt, so -1 is
			// returned.
			setValue(ds.readRecord("FILEID"), ds.readRecord("FILENAME"), ds.readRecord("SERVERID"),
					ds.readRecord("FILEDESC"), Integer.parseInt(ds.readRecord("BLOCKSIZE")));
		} catch (NumberFormatException e) {
			ds.closeDataSet();
			return -1;
		}
		ds.closeDataSet();
		return 0;
	}
}
