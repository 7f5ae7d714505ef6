/*
 * Stand-in for the CuteInfo log web service (DataLog, ErrorLog) that testCuteInfo, CMWSCaller and
 * WSUtils call over Axis SOAP. Takes SOAP POSTs at /xwbs on 127.0.0.1, keeps each call as one line
 * (number, operation, its namespace, basic-auth credentials, header entries, parameters), printed
 * and appended to the log file, and answers a SOAP string "number:operation".
 * Arguments: [port] [logfile]; port 11000 and cuteinfows.log when none.
 */
package com.belvalin.security.stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CuteInfoLogService implements HttpHandler {
	private int port;
	private String logfile;
	private HttpServer server = null;
	private Vector calls = new Vector();

	public CuteInfoLogService(int port, String logfile) {
		this.port = port;
		this.logfile = logfile;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/xwbs", this);
		server.start();
		port = server.getAddress().getPort();
		return port;
	}

	public void stop() {
		if (server != null) server.stop(1);
		server = null;
	}

	/**
	 * Waits at most ms for a call whose line contains part and returns that line, or null.
	 */
	public String await(String part, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (calls) {
			while (true) {
				for (int i = 0; i < calls.size(); i++) {
					if (((String) calls.get(i)).indexOf(part) >= 0) return (String) calls.get(i);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				calls.wait(left);
			}
		}
	}

	private static Element child(Node n) {
		for (n = n.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
		}
		return null;
	}

	private static String fields(Element e) {
		StringBuffer sb = new StringBuffer();
		for (Element f = (e == null) ? null : child(e); f != null; f = next(f)) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(f.getLocalName()).append('=').append(f.getTextContent().replace("\r", "\\r").replace("\n", "\\n"));
		}
		return sb.toString();
	}

	private static Element next(Node n) {
		for (n = n.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
		}
		return null;
	}

	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String reply;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			Element header = null;
			Element op = null;
			for (Element e = child(env); e != null; e = next(e)) {
				if ("Header".equals(e.getLocalName())) header = e;
				if ("Body".equals(e.getLocalName())) op = child(e);
			}
			if (op == null) throw new Exception("no operation in the SOAP body");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic ")) auth = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
			synchronized (calls) {
				int num = calls.size() + 1;
				String line = num + " " + op.getLocalName() + " ns=" + op.getNamespaceURI() + " auth=" + auth
						+ " headers={" + fields(header) + "} params={" + fields(op) + "}";
				System.out.println(line);
				OutputStream out = new FileOutputStream(logfile, true);
				out.write((line + "\n").getBytes("UTF-8"));
				out.close();
				calls.add(line);
				calls.notifyAll();
				String ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI().replace("&", "&amp;").replace("\"", "&quot;");
				reply = "<?xml version='1.0' encoding='UTF-8'?>\n"
						+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"
						+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
						+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n<SOAP-ENV:Body>\n"
						+ "<ns1:" + op.getLocalName() + "Response xmlns:ns1=\"" + ns + "\"\n"
						+ "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
						+ "<return xsi:type=\"xsd:string\">" + num + ":" + op.getLocalName() + "</return>\n"
						+ "</ns1:" + op.getLocalName() + "Response>\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>";
			}
		} catch (Exception e) {
			code = 400;
			reply = "bad request: " + e;
		}
		byte[] b = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 11000;
		String logfile = args.length > 1 ? args[1] : "cuteinfows.log";
		CuteInfoLogService s = new CuteInfoLogService(port, logfile);
		System.out.println("CuteInfo log service on 127.0.0.1:" + s.start() + ", log " + logfile);
	}
}
