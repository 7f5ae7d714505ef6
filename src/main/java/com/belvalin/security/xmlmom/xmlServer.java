package com.belvalin.security.xmlmom;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The client's callback server: takes one request a connection in CxmlmomReg.cbprotocol (SOCKET,
 * HTTPRAW or WBS) and answers with what CCommProtocol.doCommandXML makes of it.
 */
public class xmlServer extends Thread {
	public int C_PORT = 10057;
	/**
	 * Milliseconds that each read may wait; 0 waits with no limit.
	 */
	public int C_TIMEOUT = 30000;

	public void run() {
		ServerSocket ss = null;
		try {
			// A failure to bind, for example a port already in use, ends the thread at once; it is
			// only printed.
			ss = new ServerSocket(C_PORT);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return;
		}
		// Serves one connection at a time: the next accept waits until doRequest returns or a read
		// times out.
		while (true) {
			Socket socket = null;
			try {
				socket = ss.accept();
				// Set before doRequest, so a silent peer blocks each read for at most C_TIMEOUT
				// ms.
				socket.setSoTimeout(C_TIMEOUT);
				doRequest(socket);
			} catch (Exception e) {
			}
			try {
				// socket is null if accept threw; the NullPointerException is ignored.
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	private void doRequest(Socket socket) throws Exception {
		String protocol = CxmlmomReg.cbprotocol;
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String text = null;
		if (protocol.equals("SOCKET")) {
			// A SOCKET request is one line, without its newline.
			text = in.readLine();
		} else {
			text = readHttpBody(in);
		}
		if (text == null) return;
		String answer = CCommProtocol.doCommandXML(protocol, text);
		if (answer == null) return;
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		CCommProtocol.ServerSendMsgSocketHttp(out, protocol, answer);
	}

	/**
	 * Reads the headers of an HTTP POST and returns its Content-Length body, or null.
	 */
	private String readHttpBody(BufferedReader in) throws Exception {
		String line = in.readLine();
		if (line == null || !line.toUpperCase().startsWith("POST")) return null;
		int len = -1;
		for (line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
			if (line.toUpperCase().startsWith("CONTENT-LENGTH:")) {
				// substring(15) skips the 15 characters of "CONTENT-LENGTH:"; a non-numeric value
				// throws and drops the connection.
				len = Integer.parseInt(line.substring(15).trim());
			}
		}
		// A null line means the stream ended before the blank line that closes the headers.
		if (line == null || len < 0) return null;
		char[] b = new char[len];
		int pos = 0;
		while (pos < len) {
			int n = in.read(b, pos, len - pos);
			if (n < 0) return null;
			pos += n;
		}
		return new String(b);
	}
}
