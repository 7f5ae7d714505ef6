/*
 * Frames and parses XMOM messages carried as a raw socket line, as a hand-built HTTP exchange, or
 * inside a SOAP envelope. Clients write an encoded message with ClientSendMsgSocketHttp and read
 * the reply with ClientRcvMsgSocketHttp, which decodes either a single line or an HTTP body that
 * starts with "XMOM=". Servers answer with ServerSendMsgSocketHttp. doCommandXML strips the
 * transport wrapper from a request, reads its ACTION and BODY records, and either runs the
 * subscriber callback held in CxmlmomReg at once or hands the content to a CSubscribeTaskThread,
 * replying with an encoded RESULT dataset.
 */
package com.belvalin.security.xmlmom;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class CCommProtocol {
	
    /**
     * Opening of the SOAP response envelope; the payload goes inside the return element typed
     * xsd:string and soapTail closes it. Only the WBS branch of ServerSendMsgSocketHttp uses the
     * pair.
     */
    public static String soapHead = 
      "<?xml version='1.0' encoding='UTF-8'?>\n" +
      "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
      "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
      "<SOAP-ENV:Body>\n" +
      "<ns1:getStringResponse xmlns:ns1=\"urn:xWBS\"\n" +
      "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
      "<return xsi:type=\"xsd:string\">";

    public static String soapTail = 
      "</return>\n" +
      "</ns1:getStringResponse>\n" +
      "</SOAP-ENV:Body>\n" +
      "</SOAP-ENV:Envelope>";

	/**
	 * Writes the string's bytes in the platform default charset, then a single line-feed byte, so
	 * the peer's readLine sees exactly one line; it does not flush, so callers must.
	 */
	private static void outprintln(BufferedOutputStream out,String s) throws Exception {
		byte[] b = new byte[1];
		b[0] = 10;
		out.write(s.getBytes());
		out.write(b);
	}
	
	/**
	 * 
	 * @param host value of the Host header
	 * @param out
	 * @param protocol SOCKET/HTTPRAW
	 * @param outall
	 * @throws Exception
	 */
	static public void ClientSendMsgSocketHttp (String host, BufferedOutputStream out,String protocol,byte[] outall ) throws Exception {
		// SOCKET sends the encoded message as one line with no headers; HTTPRAW writes the request
		// line here and its body in the second HTTPRAW block below; any other protocol value
		// writes nothing but still flushes.
		if (protocol.equals("SOCKET")) {
			outprintln(out,CodecUtils.EncodeBytes(outall));
		} else if (protocol.equals("HTTPRAW")) {
			outprintln(out,"POST /test HTTP/1.1");
			outprintln(out,"Host: "+host);
			outprintln(out,"User-Agent: xmlmom");
		}
		String s;
		
		if (protocol.equals("HTTPRAW")) {
			outprintln(out,"Accept: */*");
			s = "XMOM=" + CodecUtils.EncodeBytes(outall);
			outprintln(out,"Content-Type: text/html");
			// The length counts characters of s including the 5-character "XMOM=" prefix, e.g. a
			// 20-character encoded payload gives Content-Length: 25.
			outprintln(out,"Content-Length: " + new Integer(s.length()).toString());
			// The empty line ends the headers; the body is then written with no trailing newline
			// so that it is exactly Content-Length long.
			outprintln(out,"");
			out.write(s.getBytes());
		}
		out.flush();
	}

	/**
	 * 
	 * @param out
	 * @param protocol SOCKET, HTTPRAW or WBS
	 * @param outall XMOM MESSAGE
	 */
	static public void ServerSendMsgSocketHttp (PrintWriter out,String protocol,String outall)  {
		// Unlike the client side, outall is sent as given with no encoding here; an unknown
		// protocol writes nothing but the flush, and println uses the writer's own line separator.
		if (protocol.equals("SOCKET")) {
			out.println(outall);
		} else if (protocol.equals("HTTPRAW")) {
			out.println("HTTP/1.1 200 OK");
			out.println("Connection: close");
			out.println("Server: XServer/1.0");
			String s = "XMOM=" + outall;
			out.println("Content-Type: text/html");
			out.println("Content-Length: " + new Integer(s.length()).toString());
			out.println("");
			out.print(s);
		} else if (protocol.equals("WBS")) {
			String s = soapHead + outall + soapTail;
			out.println("HTTP/1.1 200 OK");
			out.println("Connection: close");
			out.println("Server: XServer/1.0");
			out.println("Content-Type: text/html");
			out.println("Content-Length: " + new Integer(s.length()).toString());
			out.println("");
			out.print(s);
		}
		out.flush();
	}
	
	/**
	 * Reads one reply: either a single encoded line (SOCKET) or an HTTP response whose body starts
	 * with "XMOM=". A timeout of 0 waits with no limit, and a null read (end of stream) ends
	 * it; otherwise cnt counts null reads against timeout / sleep.
	 */
	static public byte[] ClientRcvMsgSocketHttp(int C_TIMEOUT,int C_SLEEP_READ,BufferedReader in) throws Exception {
		String instr = null;
		int cnt = 0;
		byte[] inBytes = null;
		// Each null readLine costs one tick of cnt; with a timeout of 0 the loop leaves after the
		// first read whatever it returns. E.g. timeout 1000 and sleep 50 allow cnt 0 to 20, so up
		// to 21 null reads before giving up.
		while (!isTimeout(C_TIMEOUT,C_SLEEP_READ,cnt)) {
			instr = in.readLine();
			if (instr != null || C_TIMEOUT == 0) break;
			cnt++;
		}	
		// Null here means end of stream or an exhausted read budget; the reader is closed before
		// throwing.
		if (instr == null) {
			in.close();
			throw new IOException(); 
		}
		// The status line must contain both "200" and "OK", compared in upper case.
		if (instr.startsWith("HTTP")) {
			String httpCmd = instr.toUpperCase();
			if (httpCmd.indexOf("200") < 0 || httpCmd.indexOf("OK") < 0) {
				in.close();
				throw new IOException(); 
			}	
			int len = 0;
			int pos = 0;		
			Vector HttpReadList = new Vector();
			// Reads header lines until the blank line that ends them, or a null read; cnt carries
			// over from the status read, so all reads share one budget, and blank lines are never
			// stored.
			while (instr.length() > 0) {
				while (!isTimeout(C_TIMEOUT,C_SLEEP_READ,cnt)) {
					instr = in.readLine();
					if (instr != null || C_TIMEOUT == 0) break;
					cnt++;
				}
				if (instr == null) break;
				if (instr.length() > 0) HttpReadList.add(instr);
			}
			String headContent = null;
			// The first Content-Length header wins; the text after its colon is trimmed and
			// parsed, and a non-numeric value throws out of the method.
			for (int i = 0; i < HttpReadList.size(); i++) {
				headContent = HttpReadList.get(i).toString().toUpperCase();
				if (headContent.startsWith("CONTENT-LENGTH")) {
					pos = headContent.indexOf(":");
					headContent = headContent.substring(pos+1).trim();
					len = new Integer (headContent);
					break;
				}
			} 	
			// A body shorter than 5 characters cannot hold the "XMOM=" prefix, so it is rejected.
			if (len < 5) {
				in.close();
				throw new IOException(); 
			}
			if (len > 0) {
				StringBuilder body = new StringBuilder();
				// The buffer is capped at 8192 chars and each read asks for at most the remaining
				// len - startpos, e.g. len 10000 reads up to 8192 and then up to 1808; this loop
				// never increments cnt.
				char[] b = new char[Math.min(len, 8192)]; 	
				int readlen = 0;
				int startpos = 0;
				while (!isTimeout(C_TIMEOUT,C_SLEEP_READ,cnt)) {
					readlen = in.read(b,0,Math.min(b.length,len - startpos));
					if (readlen < 0) {
						in.close();
						throw new IOException();
					}
					body.append(b,0,readlen);
					startpos += readlen;		
					if (startpos == len) break;
				}
				String bodyStr = body.toString();
				// Only a body with the "XMOM=" prefix yields a payload, and the prefix is dropped
				// before decoding.
				if (bodyStr.startsWith("XMOM=")){
					inBytes = bodyStr.substring(5).getBytes();
				}
				b = null;
				body = null;
			}		
		} else {
			// A first line that is not an HTTP status line is taken as the whole encoded SOCKET
			// message.
			inBytes = instr.getBytes();
		}
		if (isTimeout(C_TIMEOUT,C_SLEEP_READ,cnt)) {
			in.close();
			throw new IOException(); 
		}
		
		return CodecUtils.DecodeBytes(inBytes);
	}
	
    /**
     * A timeout of 0 means never time out; otherwise the budget is timeout / delay by integer
     * division, e.g. 120 / 50 = 2, so the check trips once cnt reaches 3.
     */
    private static boolean isTimeout(int timeout,int delay,int cnt) {
       if (timeout == 0) return false;
       return (cnt > (timeout / delay));
    }	
	
	public static String doCommandXML(String protocol,String inall) throws IOException {
		
		// For HTTPRAW the first 5 characters, the "XMOM=" prefix, are dropped; for WBS the encoded
		// message is read from arg0 nested in the SOAP body.
		if ( protocol.equals("HTTPRAW")) {
			inall = inall.substring(5);
		} else if (protocol.equals("WBS")) {
			/*
			  <soapenv:Body soapenv:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
			    <ns1:xWBS xmlns:ns1="urn:xWBS">
			      <ns1:arg0 xsi:type="xsd:string"></ns1:arg0>
			    </ns1:xWBS>
			  </soapenv:Body>
			 */
			xDataSet ds = new xDataSet();
			// Records are opened outside-in and must be closed in reverse order.
			ds.openByteDataSet(inall.getBytes());
			ds.openRecord("soapenv:Body");
			ds.openRecord("ns1:xWBS");
			inall = ds.readRecord("ns1:arg0");
			ds.closeRecord();
			ds.closeRecord();
			ds.closeDataSet();
			ds = null;
		}
		try {
			byte[] outall = "".getBytes();
			xDataSet ds = new xDataSet();
			// A return of -1 marks input that cannot be parsed; the IOException is caught by the
			// outer catch, so the caller receives null.
			if (ds.openByteDataSet(CodecUtils.DecodeBytes(inall)) == -1) {
				ds.closeDataSet();
				ds = null;
				throw new IOException();
			}
			ds.openRecord("ACTION");
			ds.readRecord("COMMAND");
			String oid = ds.readRecord("KEY");
			// Only the exact string "TRUE" runs the callback synchronously; any other value takes
			// the asynchronous branch.
			String wait = ds.readRecord("WAIT");
			ds.closeRecord();
			ds.openRecord("BODY");
			String content = ds.readRecord("CONTENT");
			ds.closeRecord();
			ds.closeDataSet();
			ds = null;
			byte[] retContent = null;
			boolean retOK = true;
			xDataSet retds = new xDataSet();
			retds.createNewDataSet(null);
			//make up the return messages
			if (wait.equals("TRUE")) {
			  try {
			  	byte[] b = null;
			  	// f_subCallBack takes precedence when set; otherwise the default f_subCallBack2
			  	// instance handles the message.
			  	if (CxmlmomReg.f_subCallBack == null) {
			  		b = CxmlmomReg.f_subCallBack2.OnReceive(oid,content.getBytes());
			  	} else {
			  		b = CxmlmomReg.f_subCallBack.OnReceive(oid,content.getBytes());
			  	}
			  	retContent = b;
			  	// A null result from the callback counts as failure, just like an exception.
			  	retOK = (null != b);
			  } catch (Exception e) {
			  	// A callback exception becomes an ERROR reply with ERRMSG "ERROR" instead of
			  	// ending the method.
			  	retContent = "ERROR".getBytes();
			  	retOK = false;
			  }   
			  if (retOK) {
			  	retds.AppendRecord("RESULT");
			  	retds.EditRecord("RETURN","OK");
			  	retds.EditRecord("ERRMSG", "OK");
			  	retds.PostRecord();
			  	retds.AppendRecord("BODY");
			  	retds.EditRecord("CONTENT", new String(retContent));
			  	retds.PostRecord();
			  } else {
			  	retds.AppendRecord("RESULT");
			  	retds.EditRecord("RETURN","ERROR");
			  	retds.EditRecord("ERRMSG", new String(retContent));
			  	retds.PostRecord();			  	
			  }
			  outall = retds.toByteXML();
			  retds.closeDataSet();
			  retds = null;
			  return CodecUtils.EncodeBytes(outall);
			} else {
				// The asynchronous branch replies OK before the content is processed, so the reply
				// says nothing about the callback's outcome; the thread is started only after the
				// reply bytes are built.
				retds.AppendRecord("RESULT");
				retds.EditRecord("RETURN","OK");
				retds.EditRecord("ERRMSG", "OK");
				retds.PostRecord();	
				outall = retds.toByteXML();
				retds.closeDataSet();
				retds = null;
				CSubscribeTaskThread td = new CSubscribeTaskThread();
				td.init(oid,content);
				td.start();
				return CodecUtils.EncodeBytes(outall);
			}
		} catch (Exception e) {
			return null;
		}
	}
	
}
