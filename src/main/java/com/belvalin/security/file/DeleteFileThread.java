/*
 * Deletes files at once when it can and keeps retrying the ones that remain on a background
 * thread. deleteFile records each failed path in a table, and run rescans that table every
 * CheckPointInterval seconds, dropping entries whose file is gone.
 */
package com.belvalin.security.file;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class DeleteFileThread extends Thread{
	
	/**
	 * Keys are paths; the value "1" means the file is still present and "0" means it was gone in
	 * the current scan. run synchronizes on this table, which is the same lock Hashtable's own
	 * methods take, so a put waits until a scan ends.
	 */
	private Hashtable fileList=new Hashtable();
	private int CheckPointInterval=5;
	private volatile boolean bRunning=false;
	private boolean bIsWindow=true;
	
	public DeleteFileThread(){
		bIsWindow=isWindows();
	}
	
	public int getCheckPointInterval() {
		return CheckPointInterval;
	}

	public void setCheckPointInterval(int ACheckPointInterval) {
		this.CheckPointInterval = ACheckPointInterval;
	}

	public void startIt(){
		this.bRunning=true;
		this.start();
	}
	
	public void stopIt(){
		this.bRunning=false;
	}
	
	public int deleteFile(String fn){
		int ret=TryToDeleteFile(fn);
		if(ret !=0){
			fileList.put(fn, "1");
		}
		return ret;
	}
	
	private int TryToDeleteFile(String fn){
		File f=new File(fn);
		if(! f.exists()) return 0;
		
		f.delete();
		// When File.delete leaves the file in place, a forced shell delete is tried and waited
		// for, with separators rewritten for the platform.
		if(f.exists()){
			if(bIsWindow){
				fn=fn.replace("/", "\\");
				loadTask(new String[]{"cmd","/c","del","/F","/Q",fn},true);
			}
			else{
				fn=fn.replace("\\", "/");
				loadTask(new String[]{"rm","-f",fn},true);
			}
		}
		
		if(f.exists())
			return 1;
		else
			return 0;
	}
	
	public void run(){
		int ret=0;
		while(bRunning){
			synchronized(fileList){
				//扫描整个队列,删除所有文件
				Iterator it=fileList.entrySet().iterator();
			
				while(it.hasNext()){
					Map.Entry entry=(Map.Entry)it.next();
					ret=TryToDeleteFile((String)entry.getKey());
					if(ret==0)
						entry.setValue("0");
					else
						entry.setValue("1");				
				}
			
				//删除已经删除的文件
				it=fileList.entrySet().iterator();
				// Entries are dropped through it.remove in a separate pass, after every path has
				// been retried.
				while(it.hasNext()){
					Map.Entry entry=(Map.Entry)it.next();
					if(entry.getValue().equals("0")){
						it.remove();
					}
				}
			}
			
			//休眠
			for(int i=0;i<CheckPointInterval;++i){
				try{
					sleep(1000);
				}
				catch(Exception _e){
					
				}
			}
		}
	}

    private boolean isWindows(){
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        return os.indexOf("windows") >= 0; 
    }  
    
    public void loadTask(String[] cmd,boolean bWait) {
    	Process proc;
		try {
			proc = Runtime.getRuntime().exec(cmd);
			if(! bWait) return;
	    	//阻塞当前线程，直到所有文件settle
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
}
