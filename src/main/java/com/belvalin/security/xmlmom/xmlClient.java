/*
 * Sends a request byte array to a server and returns its reply, choosing the transport from the
 * protocol string. For SOCKET and HTTPRAW it opens a socket, writes the request through
 * CCommProtocol or as a raw newline-terminated write, reads the reply and closes the connection.
 * WBS and XMLRPC send the request as a CodecUtils-encoded string through a web-service or XML-RPC
 * call and decode the string reply, while RMI and CORBA give null. doSendRcvWithFile uses the
 * socket path but first streams each listed file behind a header line. The in, out and socket
 * fields are shared by all socket methods and replaced on each connect.
 */
package com.belvalin.security.xmlmom;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.webutils.WSUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;

public class xmlClient { 
	/**
	 * 定义Socket变量
	 */
	private Socket socket;
	/**
	 * 输入流
	 */
	public BufferedReader in;
	/**
	 * 输出流
	 */
	public BufferedOutputStream out;	
	/**
	 * 默认端口
	 */
	public int C_PORT=10056;
	/**
	 * 读取流数据的时间
	 */	
	private final int C_SLEEP_READ=50;
	/**
	 * 读取流数据的时间（毫秒）
	 */		
	public int C_TIMEOUT=30000;
	/**
	 * 当使用SSL的Socket时的标志
	 */	
	private boolean useSSL=false;	
	/**
	 * 当使用XML编码时的标志
	 */
	public boolean useXML=true;
	/**
	 * 通信协议
	 */		
	public String protocol = CxmlmomReg.protocol ; 	   
	/**
	 * 服务器的IP地址 
	 */		
	public String host=CxmlmomReg.server_ip ;   		
	/**
	 * 连接服务器
	 * @param   ip IP地址
	 * @return  0：成功，其他:失败
	 */			
	public int connectServer(String ip)
	{
		try
		{
			host=ip;
			// host is set before resolving, so it changes even when resolving fails and -1 is
			// returned.
			return connectServer (InetAddress.getByName(ip));
		}
		catch (Exception e)
		{
			return -1;
		}		    
	}  
	// 连接服务器
	/**
	 * 连接服务器
	 * @param   ia IP地址
	 * @return  0：成功，其他:失败
	 */		
	public int connectServer (InetAddress ia) {
		  // RMI/CORBA/XMLRPC 不需要Socket连接
		  if (protocol.equals("RMI") ) return 0 ;
		  if (protocol.equals("CORBA") ) return 0 ;	  
		  if (protocol.equals("XMLRPC") ) return 0 ;		  
		  
		  try {
		    if(ia==null){
		      ia=InetAddress.getLocalHost();
		    }
		    // The host field is overwritten with the numeric address, which the XML send path
		    // receives; the port always comes from C_PORT.
		    host=ia.getHostAddress();
		   	socket = new Socket(ia,C_PORT);
		  } catch (Exception e) {
		    // Close errors here and below are swallowed, so every failure reduces to the -1
		    // result.
		    try { socket.close(); } catch (Exception ex){}
		    return -1;
		  }
		  try{
		    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream());
			return 0;
		  }catch(Exception e){
			try{in.close();}catch(Exception ie){}
			try{out.close();}catch(Exception oe){}						
			try{socket.close();}catch(Exception ie){}	
			return -1;
		  }
	}
	// 关闭一个连接
	/**
	 * 关闭一个连接
	 */		
	public void disconnect(){
	 try{in.close();}catch(Exception ie){}
	 try{out.close();}catch(Exception oe){}
	 try{socket.close();}catch(Exception ie){}
	 // Clearing the fields leaves a repeated disconnect harmless, because each close on null
	 // throws and is swallowed.
	 in=null;
	 out=null;
	 socket=null;
	}
	/**
	 * 一次操作:发送消息，然后接收消息，最后关闭连接
	 * @param   data 要发送的信息
	 * @param   timeout 通讯超时
	 * @return  接收到的信息
	 */		
	private byte[] sendrcvOnce(byte[] data,int timeout)
	{
		   // The connection is closed on every path, so each socket exchange needs a fresh
		   // connectServer.
		   if (send(data)!=0) {
		     disconnect();
		     return null;
		   }
		   byte[] ret=rcv(timeout);
		   disconnect();
		   return ret;
	}
	/**
	 * 发送信息
	 * @param   data 要发送的信息
	 * @return  0：成功，其他:失败
	 */		
	private int send(byte[] data){	
	  try{
		if (useXML) {
		  CCommProtocol.ClientSendMsgSocketHttp(host, out, protocol,data) ;				
		} else {	
		  out.write(data);
		  // The raw form writes the data, then one byte 10 (newline), then flushes.
		  byte[] x=new byte[1];
		  x[0]= 10;
		  out.write( x);
		  out.flush();
		}		
		return 0;		 
	  }catch(Exception e){ return -1; }
	}
	/**
	 * 接收信息
	 * @param   timeout 通讯超时
	 * @return  接收到的信息，失败时为null
	 */		
  // Received the Raw message string from the server
	private byte[] rcv(int timeout){
      try{
	      byte[] received = CCommProtocol.ClientRcvMsgSocketHttp(timeout,C_SLEEP_READ,in) ;	  	      
	      // A null from the receiver becomes an empty array while an exception becomes null, so
	      // callers can tell a failed read from an empty reply.
	      if (received != null)
	        return received ;	      
	  	 return "".getBytes();
	  }catch(Exception e){ return null;}
	}
	
	/**
	 * 使用SOCKET/HTTPRAW协议沟通
	 * @param   data 发送的请求
	 * @return  从服务器返回的数据
	 */			
	private byte[] doSendRcvBySocketHttp(byte[] data)
	{
		   byte[] result=null;
		   try{
		     // The address comes from CxmlmomReg.server_ip, not the host field, and the reply wait
		     // uses CxmlmomReg.client_timeout, not C_TIMEOUT.
		     int ret=connectServer(InetAddress.getByName(CxmlmomReg.server_ip));
		     if(ret==-1){
		       return null;
		     }
		   }catch(Exception e1){return null;}
		   result=sendrcvOnce(data,CxmlmomReg.client_timeout);
		   return result;		
	}
	/**
	 * 使用RMI协议沟通
	 * @param   data 发送的请求
	 * @return  从服务器返回的数据
	 */		
	private byte[] doSendRcvByRMI(byte[] data)
	{
	  return null;
	}
	/**
	 * 使用CORBA协议沟通
	 * @param   data 发送的请求
	 * @return  从服务器返回的数据
	 */		
	private byte[] doSendRcvByCorba(byte[] data)
	{	
	  return null;	  
	}

	/**
	 * 使用WBS协议沟通
	 * @param   data 发送的请求
	 * @return  从服务器返回的数据
	 */		
	private byte[] doSendRcvByWbs(byte[] data)
	{
	  byte[] result=null;
      WSUtils caller;
      String instr ;
      String endpoint;
      try{
	   endpoint="http://"+CxmlmomReg.server_ip+":"+CxmlmomReg.server_port;
       
       caller = new WSUtils();

       // C_TIMEOUT bounds only this call. A null reply string makes getBytes throw, which yields
       // null.
       instr = (String)caller.invoke(endpoint, "xWBS", new Object[] { CodecUtils.EncodeBytes (data) }, C_TIMEOUT );
	   result=CodecUtils.DecodeBytes (instr.getBytes());
	  }catch(Exception e1){return null;}
	  return result;	  
	}
	/**
	 * 使用RPC/XMLRPC协议沟通
	 * @param   data 发送的请求
	 * @return  从服务器返回的数据
	 */		
	private byte[] doSendRcvByRPC(byte[] data)
	{
	  byte[] result=null;
	  try{
       XmlRpcClient xmlrpc;
       Vector params;
       String instr;
       xmlrpc = new XmlRpcClient(CxmlmomReg.server_ip, CxmlmomReg.server_port);
       params = new Vector();
       params.add (CodecUtils.EncodeBytes(data));
       // The encoded request is the single parameter of RPC2.rpcCall, sent to server_ip and
       // server_port.
       instr = (String) xmlrpc.execute("RPC2.rpcCall", params);
       xmlrpc=null;
   	   result=CodecUtils.DecodeBytes (instr.getBytes());			
	  }catch(Exception e1){return null; }
	  return result;		
	}
	/**
	 * 得到文件名
	 * @param   fn 全文件名称
	 * @return  文件名
	 */		
	private String getPureFileName(String fn)
	{
	  // Cuts after the last slash of either kind: "dir/sub\a.txt" becomes "sub\a.txt" and then
	  // "a.txt".
	  int index=fn.lastIndexOf("/");
	  if (index>=0) fn=fn.substring(index+1);
	  index=fn.lastIndexOf("\\");
	  if (index>=0) fn=fn.substring(index+1);
	  return fn;	  
	}
	/**
	 * 向服务器发送文件信息
	 * @param   data 发送的请求
	 * @param   fileList 要上传的文件名列表
	 * @return  从服务器返回的数据
	 */		
	public byte[] doSendRcvWithFile(byte[] data,ArrayList fileList)
	{	  
	   byte[] result=null;
	   try {
	     int ret=connectServer(InetAddress.getByName(CxmlmomReg.server_ip));
	     if(ret==-1) return null;
	     // Files go out in list order on one connection before the request; a missing file closes
	     // the connection and the whole call returns null.
	     for(int i=0;i<fileList.size();i++)
	     {
	       String fn=fileList.get(i).toString();
	       File f=new File(fn);
	       if (!f.exists()){
	          disconnect();
	          return null;
	       }else{
	          FileInputStream is=null;
		      try {
		        is=new FileInputStream(f);
		        // The header length comes from available() before any read; the loop then copies
		        // the file in 4096-byte chunks until read returns no more bytes.
		        int fileLen=is.available();
		        fn=getPureFileName(fn);
		        // Each file is announced by the line "XFILE <name>,<length>\n", where name is the
		        // Base64 of the base name only. A 1200-byte "c:\tmp\a.txt" sends the Base64 of
		        // "a.txt" followed by ",1200".
		        StringBuffer fileInfo=new StringBuffer("XFILE ").append(CodecUtils.byteToBase64(fn.getBytes()));
		        fileInfo.append(",").append(new Integer(fileLen).toString()).append("\n");		    	  
		        out.write(fileInfo.toString().getBytes());
		        int readLen=0;
		        byte[] buf=new byte[4096];
		        for(readLen=is.read(buf);readLen>0;readLen=is.read(buf)){
		         	out.write(buf,0,readLen);
		        }
		        is.close();
		        is=null;

		      }catch(Exception e){
		        disconnect();
		        if (is!=null) is.close();
		        return null;
		      }
	       }
	     }
	     // The request is sent after all file bytes, and the reply is read before the connection
	     // closes.
	     result=sendrcvOnce(data,CxmlmomReg.client_timeout);
	   } catch(Exception e1){return null;}
	   return result;
	}
	/**
	 * 按通信协议发送请求并接收应答
	 * @param   data 发送的请求
	 * @return  从服务器返回的数据
	 */		
	public byte[] doSendRcvByProtocol(byte[] data)
	{	
	  // Matching is exact and case-sensitive; any protocol not listed falls through to null, the
	  // same result the RMI and CORBA paths give.
	  if (protocol.equals("SOCKET") || protocol.equals("HTTPRAW") )		  
		return doSendRcvBySocketHttp(data) ;
	  if (protocol.equals("RMI") )		  
		return doSendRcvByRMI(data) ;
	  if (protocol.equals("CORBA") )		  
		return doSendRcvByCorba(data) ;	  
	  if (protocol.equals("WBS") )		  
		return doSendRcvByWbs(data) ;
	  if (protocol.equals("XMLRPC") )		  
		return doSendRcvByRPC(data) ;		  

      return null;	    
	}
	
}
