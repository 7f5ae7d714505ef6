/*
 * Runs one TCP connection: it connects, starts a monitor that sends keep-alive lines, then reads
 * newline-terminated encoded lines, decodes them and prints them. Failures in reading or writing,
 * and the monitor's silence check, all go through newClient. newClient closes everything and asks
 * the parent to build a replacement thread after its wait. lastCommTime is shared with the
 * monitor, and InputBuffer carries bytes read past a line end into the next read.
 */
package com.belvalin.security.liveclient;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.scmutils.CommaUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class LiveSocketClientThread  extends Thread{
	public String Ip=null;
	public int Port=0;
	public int Timeout=0;
	public int NoCommtime=0;
	public int CheckInv=0;
	
	
	private Socket socket = null; 
	
	public LiveSocketClient parent=null;

	private BufferedInputStream in  = null;
    private PrintWriter out = null;
    
	
	private final int C_SLEEP_READ=50;
	/**
	 * With C_SLEEP_READ at 50, this allows 30000/50 = 600 empty reads before giving up.
	 */
	private int C_TIMEOUT=30000;

	private ByteArrayOutputStream InputBuffer=new ByteArrayOutputStream();
	
	public boolean bRunning=true;
	
	public long lastCommTime=0;
	
	private LiveSocketClientMonitor td=null;
	
	/**
	 * Synchronized and gated on bRunning, so when the reader and the monitor both fail, only the
	 * first caller triggers a reconnect.
	 */
	public synchronized void newClient(){
		boolean bReconnect=bRunning;
		bRunning=false;
		closeAll();
		if(bReconnect) parent.newClient(true);
	}

	public int writeln(byte[] b){
		// Returns -100 before connecting or after closeAll, which is distinct from -1 for a failed
		// write.
		if(out==null) return -100;
		
		String data = CodecUtils.EncodeBytes(b);
		try{
			out.println(data);
			// PrintWriter hides IOExceptions, so checkError is how a broken socket is noticed
			// here.
			if(out.checkError()) throw new IOException("write failed");
		}
		catch(Exception e){
			this.newClient();
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	private void dorun() throws Exception{
		String data=readLine();
		if(data==null){
			sleep(C_SLEEP_READ);
			return;
		}
		// Any received line counts as traffic for the monitor's NoCommtime check.
		lastCommTime=System.currentTimeMillis();
		
		
		byte[] b = CodecUtils.DecodeBytes(data);
		data=new String(b);
		if(data.startsWith("ECHO")){
		}
		
		//处理到达的消息，目前在此直接打印
		System.out.println(new String(b));
	}
	
	public void run(){
		InetAddress ina=convertIp(Ip);
		InetSocketAddress sa = new InetSocketAddress(ina, Port); 
		
		socket = new Socket();
		//每N‘时间发送一次CLIENTREG数据，保持socket活动
		td=new LiveSocketClientMonitor();
		td.td=this;
		td.CheckInv=this.CheckInv;
		
	    try {
	    	// Timeout applies both to connecting and to each blocking read.
	    	socket.setSoTimeout(Timeout);
	    	socket.connect(sa, this.Timeout);

		    in = new BufferedInputStream(socket.getInputStream());
		    out= new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
		    
			//初始化lastCommTime
			lastCommTime=System.currentTimeMillis();

			//发送CLIENTREG
			td.start();
			
			//循环读
			//读取数据
			while(bRunning){
				// A read timeout only repeats the loop; other exceptions leave it and reach the
				// outer catch, which reconnects.
				try{
					dorun();					
				}
				catch(SocketTimeoutException _e){
				}
				catch(Exception e){
					throw e;
				}
			}
			
			// Reached when newClient cleared bRunning; fields already nulled by that close are
			// skipped.
			closeAll();
		}
	    catch (Exception e) {
	    	this.newClient();
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns one line without its trailing \r\n; bytes after the newline stay in InputBuffer for
	 * the next call. End of stream throws EOFException.
	 */
	private String readLine() throws Exception{
		int len=InputBuffer.size();
		//先尝试是否能从缓冲里面读取
		if(len > 0){
			byte[] b=InputBuffer.toByteArray();
			int size=-1;
			for(int i=0;i<b.length;++i){
				if(b[i]=='\n') {
					size=i+1;
					break;
				}
			}
			if(size > 0){
				byte[] c=new byte[size - 1];
				System.arraycopy(b, 0, c, 0, size-1);
				
				InputBuffer.reset();
				InputBuffer.write(b, size, len - size);
				
				int reallen=c.length;
				if(reallen > 0 && c[reallen-1]=='\r')
					reallen--;
				return new String(c,0,reallen);
			}
		}
		
		//反复读取数据
		//载入缓冲
		byte[] b=new byte[4096];
		ByteArrayOutputStream br=new ByteArrayOutputStream();
		
		// A zero-length read counts toward the timeout, and after more than 600 such reads null is
		// returned, which dorun treats as no data.
		int ret=in.read(b);
		int cnt=0;
		while(ret >=0){
			if(isTimeout(C_TIMEOUT, C_SLEEP_READ, cnt)) return null;
			
			if(ret==0){
				sleep(C_SLEEP_READ);
				cnt++;
			}
			
			//找尾部
			boolean bFound=false;
			for(int i=0;i<ret;++i){
				if(b[i]=='\n'){
					bFound=true;
					
					//写一行数据
					if(InputBuffer.size() > 0)
						br.write(InputBuffer.toByteArray());
					InputBuffer.reset();
					
					int reallen=i;
					if(reallen > 0 && b[reallen-1]=='\r')
						reallen--;
					br.write(b, 0, reallen);
					
					// Keeps a remainder only when at least one byte follows the newline; for
					// example, chunk "AB\nCD" with i=2 leaves "CD" buffered.
					if(ret-i>=2)
						InputBuffer.write(b, i+1, ret-i-1);
					break;
				}
			}
			if(bFound) break;
			
			//写后续数据
			InputBuffer.write(b, 0, ret);
			
			// The chunk had no newline, so it was appended to InputBuffer and this read continues
			// the same line.
			ret=in.read(b);
		}
		if(ret < 0) throw new EOFException();
		
		return new String(br.toByteArray());
	}
	
	private byte[] readBuffer(int size) throws Exception{
		int len=InputBuffer.size();
		if(len==size){
			byte[] b=InputBuffer.toByteArray();
			InputBuffer.reset();
			return b;
		}
		else if(len > size){
			byte[] b=InputBuffer.toByteArray();
			byte[] c=new byte[size];
			System.arraycopy(b, 0, c, 0, size);
			InputBuffer.reset();
			InputBuffer.write(b, size, len - size);
			c=null;
			return b;
		}
		
		// Buffered bytes fill the front of the result and the stream supplies the rest; end of
		// stream returns null.
		byte[] b=new byte[size];
		if(len>0){
			System.arraycopy(InputBuffer.toByteArray(),0,b,0,len);
			InputBuffer.reset();
		}
		
		int readlen=0;
		int cnt=0;
		int startpos=len;
		while(! isTimeout(C_TIMEOUT, C_SLEEP_READ, cnt)){
			readlen=in.read(b, startpos, size-startpos);
			if(readlen< 0) return null;
			if(readlen==0){
				sleep(C_SLEEP_READ);
				cnt++;
				continue;
			}
			
			startpos += readlen;
			if(startpos==size) break;
		}
		
		return b;
	}	
	
	private boolean isTimeout(int timeout,int delay,int cnt){
		if(timeout==0) return false;
		// A timeout of 0 disables the limit; otherwise 30000 and 50 give 600, so the 601st idle
		// count ends the wait.
		return cnt > (timeout/delay); 
	}
	
	
	private void closeAll(){
		// Stops the monitor by flag, and it exits after its current sleep; each close has its own
		// catch, so one failure does not skip the others.
		if(td!=null)
			td.bRunning=false;
		
		try{
		    if(in!=null) in.close();
		    in=null;
		}
		catch(Exception e){
		}
		

	    try {
	    	if(out!=null) out.close();
	    	out=null;
		} 
	    catch (Exception e) {
		}
	    
	    try{
	    	if(socket!=null) socket.close();
	    	socket=null;
	    }
	    catch(Exception e){
	    	
	    }
		
	}
	
	private InetAddress convertIp(String ip){
		//注意,Ip的格式为 a.b.c.d
		CommaUtils c=new CommaUtils(".");
		c.parse(ip);
		byte[] addr=new byte[4];
		for(int i=0;i<4;++i){
			// Each part is narrowed to a byte, so 192 becomes -64, with the bit pattern
			// getByAddress expects.
			int k=Integer.parseInt(c.get(i));
			addr[i]=(byte)k;
		}
		
		InetAddress in=null;
		try{
			in=InetAddress.getByAddress(addr);
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		return in;
	}
	
	
}
