package com.belvalin.security.stubs;

/*
 * Stands in for the file transfer procedures of the XMLMOM message server, which cannot be had:
 * block upload (xbSys.xbFileTransStart, xbFileTransPos, xbFileTransWrite), block download
 * (xbSys.xbFileDownload) and the transfer log (xbSys.FileTransLog). XmlmomServer routes them here.
 * Files are kept in one folder; a name that would lead out of it is refused.
 */

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class XmlmomFiles {
	/** The FileTransLog lines (their P fields joined by ","), in the order they came. */
	public Vector log = new Vector();
	private File dir;
	/** Open uploads: lsh to File. */
	private Hashtable uploads = new Hashtable();

	public XmlmomFiles(String dir) {
		this.dir = new File(dir);
	}

	public xDataSet call(String proc, Vector p) {
		try {
			if (proc.equals("xbSys.xbFileTransStart")) {
				// (file name, length, fileID, description, lsh); the name is the client's own path
				File f = file(new File(XmlmomServer.param(p, 0)).getName());
				dir.mkdirs();
				new FileOutputStream(f).close();
				uploads.put(XmlmomServer.param(p, 4), f);
				return XmlmomServer.response("OK", "OK");
			}
			if (proc.equals("xbSys.xbFileTransPos")) {
				return data("FINISH_BYTE", Long.toString(upload(XmlmomServer.param(p, 0)).length()));
			}
			if (proc.equals("xbSys.xbFileTransWrite")) {
				RandomAccessFile r = new RandomAccessFile(upload(XmlmomServer.param(p, 0)), "rw");
				try {
					r.seek(Long.parseLong(XmlmomServer.param(p, 1)));
					r.write(CodecUtils.base64ToByte(XmlmomServer.param(p, 2)));
				} finally {
					r.close();
				}
				return XmlmomServer.response("OK", "OK");
			}
			if (proc.equals("xbSys.xbFileDownload")) {
				// (server file name, position, block size, lsh)
				RandomAccessFile r = new RandomAccessFile(file(XmlmomServer.param(p, 0)), "r");
				try {
					long pos = Long.parseLong(XmlmomServer.param(p, 1));
					byte[] b = new byte[(int) Math.max(0, Math.min(Integer.parseInt(XmlmomServer.param(p, 2)), r.length() - pos))];
					r.seek(pos);
					r.readFully(b);
					return data("CONTENT", CodecUtils.byteToBase64(b));
				} finally {
					r.close();
				}
			}
			if (proc.equals("xbSys.FileTransLog")) {
				StringBuffer line = new StringBuffer();
				for (int i = 0; i < p.size(); i++) line.append(i > 0 ? "," : "").append(p.get(i));
				System.out.println("FileTransLog: " + line);
				log.add(line.toString());
				return XmlmomServer.response("OK", "OK");
			}
		} catch (Exception e) {
			return XmlmomServer.response("ERROR", proc + ": " + e);
		}
		return XmlmomServer.response("ERROR", "Unknown procedure: " + proc);
	}

	private static xDataSet data(String field, String value) {
		xDataSet ds = XmlmomServer.response("OK", "OK");
		ds.AppendRecord("DATA");
		ds.EditRecord(field, value);
		ds.PostRecord();
		return ds;
	}

	/** The file of name in the folder; IOException when the name leads out of it. */
	private File file(String name) throws IOException {
		File f = new File(dir, name).getCanonicalFile();
		if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new IOException("Not in the folder: " + name);
		return f;
	}

	private File upload(String lsh) throws IOException {
		File f = (File) uploads.get(lsh);
		if (f == null) throw new IOException("No upload " + lsh);
		return f;
	}
}
