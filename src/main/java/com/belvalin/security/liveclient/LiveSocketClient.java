/*
 * Keeps the connection settings and replaces its worker thread whenever a connection ends, so the
 * client keeps reconnecting.
 */
package com.belvalin.security.liveclient;

public class LiveSocketClient {
	private String Ip=null;
	private int Port=0;
	private int Timeout=0;
	private int Waittime=0;
	private int NoCommtime=0;
	private int CheckInv=0;
	
 	private LiveSocketClientThread td=null;

 	public LiveSocketClient(LiveSocketDef def){
 		this.Ip=def.Ip;
 		this.Port=def.Port;
 		this.Timeout=def.Timeout;
 		this.Waittime=def.Waittime;
 		this.NoCommtime=def.NoCommtime;
 		// Converted from milliseconds to seconds because the monitor sleeps one second per count,
 		// so 30000 becomes 30.
 		this.CheckInv=def.CheckInv/1000;
 	}
 	
 	public int start(){
 		newClient(false);
 		return 0;
 	}

 	public int writeln(byte[] data){
 		if(td!=null) return td.writeln(data);
 		return -1;
 	}
 	
	public void newClient(boolean bWait) {
		// A reconnect waits Waittime milliseconds before the old thread is interrupted and dropped
		// and a new one is started.
		if(bWait){
	 		try {
				Thread.sleep(Waittime);
			} catch (Exception e) {
			}
		}

		if(td!=null){
			td.interrupt();
			td=null;
		}
		
		td=new LiveSocketClientThread();
		td.Ip=this.Ip;
		td.Port=this.Port;
		td.Timeout=this.Timeout;
		td.NoCommtime=this.NoCommtime;
		td.parent=this;
		td.CheckInv=this.CheckInv;
		td.start();
	}	

}
