/*
 * Every CheckInv seconds sends a CLIENTREG line carrying the lowercase MAC, or an empty MAC when
 * it is all zeros. It asks for a reconnect when nothing has arrived for longer than NoCommtime
 * milliseconds.
 */
package com.belvalin.security.liveclient;

import com.belvalin.security.scmutils.SeqUtils;

public class LiveSocketClientMonitor  extends Thread{

	public LiveSocketClientThread td=null;
	public boolean bRunning=true;
	public int CheckInv=0;
	public String data=null;
	public byte[] bData=null;
	
	public LiveSocketClientMonitor(){
		String mac=SeqUtils.GetMac().toLowerCase();
		if(mac.equals("000000000000")) mac="";
		
		data="CLIENTREG," + mac;
		bData=data.getBytes();
	}
	
	public void run(){
		while(bRunning){
			try {
				for(int i=0;i<CheckInv;++i)
					sleep(1000);
			} catch (Exception e) {
			}
			if(! bRunning) return;
			
			// A return of -1 means the write failed and the thread has already started
			// reconnecting, so this monitor ends.
			if(td.writeln(bData)==-1) return;
			
			//超过NoCommtime未收到数据则重新连接
			long curTime=System.currentTimeMillis();
			if((curTime - td.lastCommTime) > td.NoCommtime){
				td.newClient();
				return;
			}
		}
	}
}
