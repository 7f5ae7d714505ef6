package com.belvalin.security.xmlmom;

import java.io.File;

/**
 * Every few seconds, while logged in, takes each saved CFileStore out of its folder and uploads
 * it; the upload saves the store again when it has to be retried.
 */
public class CFileTask extends Thread {
	private final int C_INTERVAL = 3000;

	public void run() {
		while (true) {
			try {
				sleep(C_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			if (CxmlmomReg.bLogin) sendStores();
		}
	}

	private void sendStores() {
		File[] list = new File(CxmlmomReg.SysRootPath + CxmlmomReg.fileDir).listFiles();
		if (list == null) return;
		// Stops mid-list on logout; the remaining files are tried on a later pass.
		for (int i = 0; i < list.length && CxmlmomReg.bLogin; i++) {
			CFileStore store = new CFileStore();
			// A file that cannot be read is kept and retried on each pass.
			if (store.fromFile(list[i].getPath()) < 0) continue;
			// another task may have taken it meanwhile
			if (!list[i].delete()) continue;
			CxmlmomReg.xconn.PublishFileToServer(store);
		}
	}
}
