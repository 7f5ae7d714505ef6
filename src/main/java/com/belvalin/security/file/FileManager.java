/*
 * Owns at most one DeleteFileThread and forwards the retry interval and delete requests to it;
 * stop discards the thread, so a later start creates a fresh one.
 */
package com.belvalin.security.file;

public class FileManager {
	private DeleteFileThread deltd=null;
	private int CheckPointInterval=5;

	public int getCheckPointInterval() {
		return CheckPointInterval;
	}

	public void setCheckPointInterval(int ACheckPointInterval) {
		this.CheckPointInterval = ACheckPointInterval;
		if(deltd!=null) deltd.setCheckPointInterval(this.CheckPointInterval);
	}
	
	public void start(){
		if(deltd!=null) return;
		deltd=new DeleteFileThread();
		deltd.setCheckPointInterval(this.CheckPointInterval);
		deltd.startIt();
	}
	
	public void stop(){
		if(deltd==null) return;
		deltd.stopIt();
		deltd=null;
	}
	
	/**
	 * Returns -1 before start or after stop; otherwise 0 when the file is gone and 1 when it was
	 * queued for retry.
	 */
	public int deleteFile(String filename){
		if(deltd!=null)
			return deltd.deleteFile(filename);
		else
			return -1;
	}
}
