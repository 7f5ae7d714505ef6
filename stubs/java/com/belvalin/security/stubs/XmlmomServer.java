package com.belvalin.security.stubs;

/*
 * Stands in for the XMLMOM message server, which cannot be had. It listens on 127.0.0.1 on one
 * port and serves the client's request transports there: SOCKET (one encoded line, after any
 * "XFILE <base64 name>,<length>" file preambles), HTTPRAW (POST body "XMOM=..."), WBS (a SOAP POST
 * of xWBS with ns1:arg0) and XMLRPC ("RPC2.rpcCall"). Each message is decoded, its command run
 * (command(): by ACTION COMMAND; call(): dbSyncCall by procedure name P0) and the answer encoded
 * back in the transport it came by. Published messages (xbPublish) go to the subscribed clients
 * and p2p messages (xbP2P) to their client, through the client's callback in its callback protocol
 * (SOCKET, HTTPRAW, WBS, XMLRPC or RMI).
 *
 * Start: XmlmomServer <port> [users file, default stubs/xmlmom-users.txt] [files folder of XmlmomFiles,
 * default target/xmlmom-files]
 */

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.scmutils.SeqUtils;
import com.belvalin.security.webutils.WSUtils;
import com.belvalin.security.xmldb.xDataSet;
import com.belvalin.security.xmlmom.CCommProtocol;
import com.belvalin.security.xmlmom.xbRMIInterface;
import com.belvalin.security.xmlmom.xbRMIServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcServer;

public class XmlmomServer implements Runnable {

	/** A logged-in client, kept under its user name. */
	public static class Client {
		public String name;
		public String userId;
		public String clientId;
		/** Callback address: client_ip of xbLogin, or the connection's address when empty. */
		public String ip;
		public int port;
		/** Callback protocol: P5 of the login call. */
		public String cbprotocol;
		public Vector topics = new Vector();
	}

	/** What came with one message besides its text. */
	public static class Request {
		public String protocol;
		public String remoteIp;
		/** P5 of a dbSyncCall. */
		public String cbprotocol = "";
		/** Files of the XFILE preambles: names (String) and contents (byte[]). */
		public Vector fileNames = new Vector();
		public Vector fileData = new Vector();
	}

	/** The XML-RPC handler "RPC2" of one request. */
	public static class RPC2 {
		private XmlmomServer server;
		private Request req;

		RPC2(XmlmomServer server, Request req) {
			this.server = server;
			this.req = req;
		}

		public String rpcCall(String message) {
			return CodecUtils.EncodeBytes(server.handle(CodecUtils.DecodeBytes(message), req));
		}
	}

	public Hashtable clients = new Hashtable();
	/** The file transfer procedures (xbSys.xbFile*, xbSys.FileTransLog). */
	public XmlmomFiles files = new XmlmomFiles("target/xmlmom-files");
	/** dbASyncCall messages, as KEY:content. */
	public Vector kept = new Vector();
	private int port;
	private String usersFile;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private int lastClientId = 0;

	public XmlmomServer(int port, String usersFile) {
		this.port = port;
		this.usersFile = usersFile;
	}

	/** Listens on 127.0.0.1 (port 0: any free one) and returns the port. */
	public int start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		port = serverSocket.getLocalPort();
		acceptThread = new Thread(this, "XmlmomServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return port;
	}

	public int getPort() {
		return port;
	}

	/** Returns once the accept thread has ended, so the port takes no more connections. */
	public void stop() {
		try {
			serverSocket.close();
			acceptThread.join(5000);
		} catch (Exception e) {
		}
	}

	public void run() {
		while (true) {
			final Socket s;
			try {
				s = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread() {
				public void run() {
					try {
						serve(s);
					} catch (Exception e) {
						System.err.println("XmlmomServer: " + e);
					}
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket s) throws Exception {
		s.setSoTimeout(30000);
		InputStream in = new BufferedInputStream(s.getInputStream());
		Request req = new Request();
		req.remoteIp = s.getInetAddress().getHostAddress();
		req.protocol = "SOCKET";
		String text = readLine(in);
		while (text != null && text.startsWith("XFILE ")) {
			int k = text.indexOf(',');
			req.fileNames.add(new String(CodecUtils.base64ToByte(text.substring(6, k))));
			req.fileData.add(readBytes(in, Integer.parseInt(text.substring(k + 1).trim())));
			text = readLine(in);
		}
		if (text == null) return;
		if (text.startsWith("POST ")) {
			int len = 0;
			for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
				if (h.toUpperCase().startsWith("CONTENT-LENGTH:")) len = Integer.parseInt(h.substring(15).trim());
			}
			byte[] body = readBytes(in, len);
			text = new String(body, "UTF-8");
			if (text.startsWith("XMOM=")) {
				req.protocol = "HTTPRAW";
				text = text.substring(5);
			} else if (text.indexOf("<methodCall") >= 0) {
				req.protocol = "XMLRPC";
				XmlRpcServer rpc = new XmlRpcServer();
				rpc.addHandler("RPC2", new RPC2(this, req));
				byte[] b = rpc.execute(new ByteArrayInputStream(body));
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: text/xml\r\nContent-Length: "
						+ b.length + "\r\n\r\n").getBytes());
				out.write(b);
				out.flush();
				return;
			} else {
				req.protocol = "WBS";
				xDataSet soap = new xDataSet();
				soap.openByteDataSet(body);
				soap.openRecord("soapenv:Body");
				soap.openRecord("ns1:xWBS");
				text = soap.readRecord("ns1:arg0");
				soap.closeDataSet();
			}
		}
		String answer = CodecUtils.EncodeBytes(handle(CodecUtils.DecodeBytes(text), req));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
		CCommProtocol.ServerSendMsgSocketHttp(out, req.protocol, answer);
	}

	/** Runs one decoded message and returns the answer message. */
	public byte[] handle(byte[] msg, Request req) {
		xDataSet ds = new xDataSet();
		if (msg == null || ds.openByteDataSet(msg) < 0) return result("ERROR", "Bad message", null);
		ds.openRecord("ACTION");
		String cmd = ds.readRecord("COMMAND");
		ds.closeRecord();
		return command(cmd, ds, req);
	}

	/** Runs a message by its ACTION COMMAND: add commands here. */
	protected byte[] command(String cmd, xDataSet msg, Request req) {
		if (cmd.equals("dbSyncCall")) {
			msg.openRecord("ACTION");
			String proc = msg.readRecord("P0");
			req.cbprotocol = msg.readRecord("P5");
			msg.closeRecord();
			Vector p = new Vector();
			msg.openRecord("B");
			for (int i = 0; i < msg.fieldCount(); i++) p.add(msg.readRecord(i));
			msg.closeRecord();
			return call(proc, p, req).toByteXML();
		}
		if (cmd.equals("xbPublish")) return publish(msg);
		if (cmd.equals("xbP2P")) return p2p(msg);
		if (cmd.equals("dbASyncCall")) {
			msg.openRecord("ACTION");
			String key = msg.readRecord("KEY");
			msg.closeRecord();
			msg.openRecord("BODY");
			String s = key + ":" + new String(CodecUtils.base64ToByte(msg.readRecord("CONTENT")));
			msg.closeRecord();
			System.out.println("XmlmomServer: dbASyncCall " + s);
			kept.add(s);
			return result("OK", "OK", null);
		}
		return result("ERROR", "Unknown command: " + cmd, null);
	}

	/** Runs a dbSyncCall by its procedure name; p holds its P fields in order: add procedures here. */
	protected xDataSet call(String proc, Vector p, Request req) {
		if (proc.startsWith("xbSys.xbFile") || proc.equals("xbSys.FileTransLog")) return files.call(proc, p);
		if (proc.equals("xbLogin")) return login(p, req);
		if (proc.equals("xbLogout")) {
			clients.remove(param(p, 0));
			return response("OK", "OK");
		}
		if (proc.equals("xbSys.xbSubscribe") || proc.equals("xbSys.xbUnSubscribe")) {
			Client c = client(param(p, 1), req.cbprotocol);
			if (c == null) return response("ERROR", "Not logged in: " + param(p, 1));
			String[] t = param(p, 2).split(",");
			for (int i = 0; i < t.length; i++) {
				c.topics.remove(t[i]);
				if (proc.equals("xbSys.xbSubscribe") && t[i].length() > 0) c.topics.add(t[i]);
			}
			return response("OK", "OK");
		}
		if (proc.equals("xbGetLSH")) {
			xDataSet ds = response("OK", "OK");
			ds.AppendRecord("DATA");
			ds.EditRecord("LSH", SeqUtils.getLSH());
			ds.PostRecord();
			return ds;
		}
		if (proc.equals("pkgCuteInfo.CallUserAuth") || proc.equals("pkgCuteInfo.CallCuteInfo")) return XmlmomCuteInfo.call(proc, p, req);
		return response("ERROR", "Unknown procedure: " + proc);
	}

	/** xbLogin(name, md5 password, client_ip, client_port, ...). */
	private xDataSet login(Vector p, Request req) {
		String name = param(p, 0);
		String[] u = readUser(name);
		if (u == null || !CodecUtils.md5String(u[1]).equals(param(p, 1))) {
			return response("ERROR", "Wrong user name or password: " + name);
		}
		Client c = new Client();
		c.name = name;
		c.userId = u[2];
		synchronized (this) {
			lastClientId++;
			c.clientId = "C" + lastClientId;
		}
		c.ip = param(p, 2).length() > 0 ? param(p, 2) : req.remoteIp;
		try {
			c.port = Integer.parseInt(param(p, 3));
		} catch (NumberFormatException e) {
			c.port = 0;
		}
		c.cbprotocol = req.cbprotocol;
		clients.put(name, c);
		xDataSet ds = response("OK", "OK");
		ds.AppendRecord("DATA");
		ds.EditRecord("USER_ID", c.userId);
		ds.EditRecord("USER_TYPE", u[3]);
		ds.EditRecord("CLIENT_ID", c.clientId);
		ds.EditRecord("CLIENT_IP", c.ip);
		ds.EditRecord("CLIENT_PORT", Integer.toString(c.port));
		ds.EditRecord("PORT", Integer.toString(port));
		ds.EditRecord("REAL_NAME", u[4]);
		ds.EditRecord("NICK_NAME", u[5]);
		ds.EditRecord("GROUP_LIST", u[6]);
		ds.PostRecord();
		return ds;
	}

	/** The logged-in client of that name, or null; a non-empty cbprotocol becomes its callback protocol. */
	private Client client(String name, String cbprotocol) {
		Client c = (Client) clients.get(name);
		if (c != null && cbprotocol.length() > 0) c.cbprotocol = cbprotocol;
		return c;
	}

	/** xbPublish: checks VERIFY, then sends KEY and CONTENT to each client among DEST subscribed to KEY. */
	private byte[] publish(xDataSet msg) {
		msg.openRecord("ACTION");
		String key = msg.readRecord("KEY");
		String dest = "," + msg.readRecord("DEST") + ",";
		String verify = msg.readRecord("VERIFY");
		client(msg.readRecord("FROMUNAME"), msg.readRecord("CBPROTOCOL"));
		msg.closeRecord();
		msg.openRecord("BODY");
		String content = msg.readRecord("CONTENT");
		msg.closeRecord();
		if (!CodecUtils.generateVerifyCode(key + ":" + new String(CodecUtils.base64ToByte(content))).equals(verify)) {
			return result("ERROR", "VERIFY differs", null);
		}
		xDataSet ds = new xDataSet();
		ds.createNewDataSet(null);
		ds.AppendRecord("ACTION");
		ds.EditRecord("COMMAND", "xbPublish");
		ds.EditRecord("KEY", key);
		ds.EditRecord("WAIT", "FALSE");
		ds.PostRecord();
		ds.AppendRecord("BODY");
		ds.EditRecord("CONTENT", content);
		ds.PostRecord();
		byte[] b = ds.toByteXML();
		for (Enumeration e = clients.elements(); e.hasMoreElements();) {
			Client c = (Client) e.nextElement();
			if (c.topics.contains(key) && (dest.equals(",,") || dest.indexOf("," + c.name + ",") >= 0)) {
				deliver(c, b, 30000);
			}
		}
		return result("OK", "OK", null);
	}

	/** xbP2P: sends the message to DEST's callback and answers with DEST's answer as it is. */
	private byte[] p2p(xDataSet msg) {
		msg.openRecord("ACTION");
		String dest = msg.readRecord("DEST");
		int timeout = Integer.parseInt(msg.readRecord("TIMEOUT"));
		client(msg.readRecord("FROMUNAME"), msg.readRecord("CBPROTOCOL"));
		msg.closeRecord();
		Client c = (Client) clients.get(dest);
		if (c == null) return result("ERROR", "Not logged in: " + dest, null);
		byte[] b = deliver(c, msg.toByteXML(), timeout);
		if (b == null) return result("ERROR", "No answer from " + dest, null);
		return b;
	}

	/** Sends a message to the client's callback; its answer, or null when none came within timeout ms. */
	private byte[] deliver(final Client c, final byte[] msg, long timeout) {
		final Vector answer = new Vector();
		Thread t = new Thread() {
			public void run() {
				try {
					answer.add(send(c, msg));
				} catch (Exception e) {
					System.err.println("XmlmomServer: callback of " + c.name + ": " + e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
		try {
			t.join(timeout);
		} catch (InterruptedException e) {
		}
		return answer.size() > 0 ? (byte[]) answer.get(0) : null;
	}

	/** One exchange with the client's callback in its callback protocol. */
	private byte[] send(Client c, byte[] msg) throws Exception {
		if (c.cbprotocol.equals("SOCKET") || c.cbprotocol.equals("HTTPRAW")) {
			Socket s = new Socket(c.ip, c.port);
			try {
				s.setSoTimeout(30000);
				CCommProtocol.ClientSendMsgSocketHttp(c.ip, new BufferedOutputStream(s.getOutputStream()), c.cbprotocol, msg);
				return CCommProtocol.ClientRcvMsgSocketHttp(30000, 50, new BufferedReader(new InputStreamReader(s.getInputStream())));
			} finally {
				s.close();
			}
		}
		String text = CodecUtils.EncodeBytes(msg);
		if (c.cbprotocol.equals("WBS")) {
			text = (String) new WSUtils().invoke("http://" + c.ip + ":" + c.port, "xWBS", new Object[] { text }, 30000);
		} else if (c.cbprotocol.equals("XMLRPC")) {
			Vector params = new Vector();
			params.add(text);
			text = (String) new XmlRpcClient(c.ip, c.port).execute("RPC2.rpcCall", params);
		} else if (c.cbprotocol.equals("RMI")) {
			text = ((xbRMIInterface) LocateRegistry.getRegistry(c.ip, c.port).lookup(xbRMIServer.C_NAME)).rpcCall(text);
		} else {
			throw new IOException("Unknown callback protocol: " + c.cbprotocol);
		}
		return CodecUtils.DecodeBytes(text);
	}

	/** The user's line of the users file, split on ":" into 7 fields, or null. */
	private String[] readUser(String name) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile), "UTF-8"));
			try {
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					String[] f = line.split(":", -1);
					if (!line.startsWith("#") && f.length == 7 && f[0].equals(name)) return f;
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			System.err.println("XmlmomServer: " + e);
		}
		return null;
	}

	public static String param(Vector p, int i) {
		return i < p.size() ? (String) p.get(i) : "";
	}

	/** A dbSyncCall answer: RESPONSE{RESULT, MESSAGE}; records such as DATA may be appended. */
	public static xDataSet response(String result, String message) {
		xDataSet ds = new xDataSet();
		ds.createNewDataSet(null);
		ds.AppendRecord("RESPONSE");
		ds.EditRecord("RESULT", result);
		ds.EditRecord("MESSAGE", message);
		ds.PostRecord();
		return ds;
	}

	/** A message answer: RESULT{RETURN, ERRMSG}, and BODY{CONTENT} when content is not null. */
	public static byte[] result(String ret, String errmsg, String content) {
		xDataSet ds = new xDataSet();
		ds.createNewDataSet(null);
		ds.AppendRecord("RESULT");
		ds.EditRecord("RETURN", ret);
		ds.EditRecord("ERRMSG", errmsg);
		ds.PostRecord();
		if (content != null) {
			ds.AppendRecord("BODY");
			ds.EditRecord("CONTENT", content);
			ds.PostRecord();
		}
		return ds.toByteXML();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c = in.read();
		if (c < 0) return null;
		while (c >= 0 && c != '\n') {
			if (c != '\r') b.write(c);
			c = in.read();
		}
		return b.toString("ISO-8859-1");
	}

	private static byte[] readBytes(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		int pos = 0;
		while (pos < len) {
			int n = in.read(b, pos, len - pos);
			if (n < 0) throw new EOFException();
			pos += n;
		}
		return b;
	}

	public static void main(String[] args) throws Exception {
		XmlmomServer server = new XmlmomServer(Integer.parseInt(args[0]),
				args.length > 1 ? args[1] : "stubs/xmlmom-users.txt");
		if (args.length > 2) server.files = new XmlmomFiles(args[2]);
		System.out.println("XMLMOM stand-in on 127.0.0.1:" + server.start());
		server.acceptThread.join();
	}
}
