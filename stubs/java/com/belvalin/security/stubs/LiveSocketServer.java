package com.belvalin.security.stubs;

import com.belvalin.security.scmutils.CodecUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stands in for the live socket server that liveclient.LiveSocketClient keeps a connection to.
 * Each line a client sends is CodecUtils.EncodeBytes text ending in a newline; the server prints
 * the decoded line and answers it with the encoded line "ECHO " + that line.
 */
public class LiveSocketServer extends Thread{
	public Vector lines=new Vector();
	public Vector clients=new Vector();
	public volatile int accepted=0;
	public volatile boolean bEcho=true;

	private ServerSocket server=null;

	public static void main(String[] args) throws Exception{
		LiveSocketServer s=new LiveSocketServer();
		System.out.println("LiveSocketServer on 127.0.0.1:" + s.open(Integer.parseInt(args[0])));
		s.join();
	}

	/**
	 * Listens on 127.0.0.1; port 0 takes a free one. Returns the port.
	 */
	public int open(int port) throws Exception{
		server=new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
		return server.getLocalPort();
	}

	public void close(){
		try{
			server.close();
		}
		catch(Exception e){
		}
		closeClients();
	}

	public void closeClients(){
		Object[] v=clients.toArray();
		for(int i=0;i<v.length;++i){
			try{
				((Socket)v[i]).close();
			}
			catch(Exception e){
			}
		}
	}

	public void run(){
		try{
			while(true){
				Socket s=server.accept();
				clients.add(s);
				accepted++;
				Client c=new Client();
				c.socket=s;
				c.setDaemon(true);
				c.start();
			}
		}
		catch(Exception e){
		}
	}

	private class Client extends Thread{
		Socket socket=null;

		public void run(){
			try{
				BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
				String line=in.readLine();
				while(line!=null){
					String data=new String(CodecUtils.DecodeBytes(line));
					System.out.println(data);
					lines.add(data);
					if(bEcho) out.println(CodecUtils.EncodeBytes(("ECHO " + data).getBytes()));
					line=in.readLine();
				}
			}
			catch(Exception e){
			}
			clients.remove(socket);
			try{
				socket.close();
			}
			catch(Exception e){
			}
		}
	}
}
