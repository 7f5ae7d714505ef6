package com.belvalin.security.xmlmom;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.scmutils.MessageUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

public class CMClient {

	private String server_ip;
	private int server_port;
	private int client_timeout;
	private Socket socket;
	private BufferedReader in;
	private BufferedOutputStream out;
	/**
	 * Milliseconds per read try; only used to turn client_timeout into a try count.
	 */
	private final int C_SLEEP_READ = 50;
	private byte [] C_CR = new byte[1];
	
	/**
	 * Constructor of CMClient
	 */
	public CMClient () {
		server_ip = null;
		server_port = 0;
		client_timeout = 0;
		socket = null;
		in = null;
		out = null;
		C_CR[0] = 10;
	}
	
	/**
	 * Init the socket param
	 * @param Server_Ip the Server IP
	 * @param Server_Port the Server Port
	 * @param TimeOut Client timeout
	 */
	public void initSocketParam(String Server_Ip,int Server_Port,int TimeOut) {
		server_ip = Server_Ip;
		server_port = Server_Port;
		client_timeout = TimeOut;	
	}
	/**
	 * Client call the server's command
	 * @param inParam the Message
	 * @param outParam the return Message
	 * @return success return 0;otherwise return other value
	 * <pre>-1:the server returned an error, -7:no response received</pre>
	 */
	public int cmdCall(CCuteMessageParamObj inParam,CCuteMessageReturnObj outParam) {
		xDataSet ds = new xDataSet ();
		byte [] bret = null;
		
		ds.createNewDataSet(null);
		ds.AppendRecord("ACTION");
		ds.EditRecord("COMMAND", "dbSyncCall");
		ds.EditRecord("P0", inParam.pgName);
		// param protocol
		ds.EditRecord("P4", "SOCKET");
		// return protocol
		ds.EditRecord("P5", "SOCKET");
		// param count
		ds.EditRecord("P6", new Integer (inParam.paramList.size()).toString());
		ds.PostRecord();
		ds.AppendRecord("B");
		Object o;
		for (int i=0;i<inParam.paramList.size();i++) {
			o = inParam.paramList.get(i);
			if (o == null) {
				ds.EditRecord("P", "");
			} else if (o instanceof String) {
				ds.EditRecord("P", (String)o);
			}else
			 ds.EditRecord("P", o.toString());
		}
		ds.PostRecord();
		bret = doSendRcv(ds.toByteXML ());

		if (bret == null ) return -7;
		ds.openByteDataSet(bret);
		int result = 0;
		if (MessageUtils.getCommandResult(ds).equals("ERROR")) {
			result = -1;
		} else {
			outParam.setDataSet(bret);
		}
		outParam.setMessage(MessageUtils.getCommandMessage(ds));
		ds.closeDataSet();
		return result;	
	}
	/**
	 * Needs a dotted IPv4 string with at least four numeric parts; anything else throws, and the
	 * caller treats that as a failure. Parts above 255 wrap in the byte cast.
	 */
	private InetAddress convertIp(String ip) {

		String[] c = ip.split("\\.");
		byte[] addr = new byte[4];
		int k;
		for (int i = 0; i < 4; i++) {
			k = Integer.parseInt(c[i]);
			addr[i] = (byte) k;
		}
		InetAddress in = null;
		try {
			in = InetAddress.getByAddress(addr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return in;
	}

	/**
	 * do send and receive the message
	 * @param data the sending message bytes
	 * @return the received message bytes, or null if the connection or the exchange failed
	 */
	private byte[] doSendRcv(byte[] data) {
		byte[] b = null;
		try {
			int r = this.connectServer(convertIp(server_ip));
			if (r == -1)
				return null;
			b = sendrcvOnce(data, this.client_timeout);
			return b;
		} catch (Exception e1) {
			return null;
		}

	}

	/***
	 * 连接Server
	 * 
	 * @return 0:连接成功，-1:连接失败
	 */
	private int connectServer(InetAddress addr) {
		try {
			// A null address, from failed address building, falls back to the local host.
			if (addr == null)
				addr = InetAddress.getLocalHost();
			socket = new Socket(addr, this.server_port);
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception e2) {
			}

			return (-1);
		}
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream());
			return (0);
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception e2) {
			}

			try {
				out.close();
			} catch (Exception e2) {
			}
			try {

				socket.close();
			} catch (Exception e2) {
			}
			return (-1);
		}
	}

	/**
	 * Always disconnects, so in, out and socket are null again after each call.
	 */
	private byte[] sendrcvOnce(byte[] s, int timeout) {
		if (send(s) != 0) {
			disconnect();
			return null;
		}
		byte[] ret = rcv(timeout);
		disconnect();
		return ret;
	}

	/**
	 * 发送数据包
	 * 
	 * @param s
	 *            数据包
	 * @return 0:发送成功，-1:发送失败
	 */
	private int send(byte[] s) {
		try {

			// The payload is encoded and ended with LF so the server can read it as one line.
			out.write(CodecUtils.EncodeBytes(s).getBytes());
			out.write(C_CR);
			out.flush();
			return (0);
		} catch (Exception e) {

			return (-1);
		}
	}

	/**
	 * 判断是否超时
	 * 
	 * @param timeout
	 *            超时时间
	 * @param delay
	 *            间隔
	 * @param cnt
	 *            循环次数
	 * @return bool 是否超时
	 */
	private boolean isTimeout(int timeout, int delay, int cnt) {
		if (timeout == 0)
			return false;
		return (cnt > (timeout / delay));
	}

	/**
	 * A SOCKET-only variant of the reader in CCommProtocol; rcv calls the CCommProtocol one.
	 */
	private byte[] ClientRcvMsgSocketHttp(int C_TIMEOUT,int C_SLEEP_READ,BufferedReader in) throws Exception {
		String instr = null;
		int cnt = 0;
		byte[] inBytes = null;
		while (!isTimeout(C_TIMEOUT,C_SLEEP_READ,cnt)) {
			instr = in.readLine();
			if (instr != null || C_TIMEOUT == 0) break;
			cnt++;
		}	
		if (instr == null) {
			in.close();
			throw new IOException(); 
		}
		inBytes = instr.getBytes();
		if (isTimeout(C_TIMEOUT,C_SLEEP_READ,cnt)) {
			in.close();
			throw new IOException(); 
		}
		return CodecUtils.DecodeBytes(inBytes);
	}	
	
	/**
	 * 接收数据包
	 * 
	 * @param timeout
	 *            超时时间
	 * @return 数据包/失败时为null
	 */
	private byte[] rcv(int timeout) {
		try {
			byte[] b = CCommProtocol.ClientRcvMsgSocketHttp(timeout, C_SLEEP_READ, in);

			if (b != null) {
				return b;
			}
			else {
				return "".getBytes();
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 关闭连接
	 */
	private void disconnect() {
		try {
			in.close();
		} catch (Exception e2) {
		}

		try {
			out.close();
		} catch (Exception e2) {
		}
		try {
			socket.close();
		} catch (Exception e2) {
		}
		in=null;
		out=null;
		socket=null;
	}
}
