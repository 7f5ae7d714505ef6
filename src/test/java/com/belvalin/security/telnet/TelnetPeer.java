/*
 * Serves one telnet client at a time on a free loopback port, in a daemon thread started by the
 * constructor. Each accepted socket runs session(), which reads input through read() and line()
 * with telnet negotiation dropped, echoes each line, and counts nested shells for su and exit. The
 * test thread reads the port from ss, sets page before connecting, and calls close(), which also
 * ends the accept loop.
 */
package com.belvalin.security.telnet;

import java.io.*;
import java.net.*;

/** Test telnet peer: login (password "pw"), "su - user" / exit, other lines run by /bin/sh -c in dir; output paged by page lines (0: none). */
class TelnetPeer extends Thread {
	/**
	 * Socket and streams of the current session; they are replaced on each accept, and close() may
	 * close the socket from the test thread.
	 */
	ServerSocket ss;
	Socket s;
	InputStream in;
	OutputStream out;
	File dir;
	int page;

	TelnetPeer(File dir) throws IOException {
		this.dir = dir;
		ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	void close() throws IOException {
		ss.close();
		if (s != null)
			s.close();
	}

	/**
	 * close() makes accept throw, which ends the loop. An exception inside a session, such as EOF
	 * when the client hangs up, ends only that session.
	 */
	public void run() {
		try {
			for (;;) {
				s = ss.accept();
				in = s.getInputStream();
				out = s.getOutputStream();
				try {
					session();
				} catch (Exception e) {
				}
				s.close();
			}
		} catch (IOException e) {
		}
	}

	int read() throws IOException {
		int c = in.read();
		while (c == 255) { // IAC cmd, IAC WILL/WONT/DO/DONT opt
			c = in.read();
			if (c >= 251 && c <= 254)
				in.read();
			c = in.read();
		}
		if (c < 0)
			throw new EOFException();
		return c;
	}

	String line() throws IOException {
		StringBuffer b = new StringBuffer();
		// Characters below 32 are dropped, so the '\n' or NUL that follows the client's '\r' is
		// skipped at the start of the next line.
		for (int c; (c = read()) != '\r';)
			if (c >= 32)
				b.append((char) c);
		return b.toString();
	}

	void w(String t) throws IOException {
		out.write(t.getBytes());
		out.flush();
	}

	void session() throws Exception {
		w("login:");
		line();
		w("\r\nPassword:");
		if (!line().equals("pw")) {
			w("\r\nLogin incorrect\r\n");
			return;
		}
		// Number of open shells: 1 after login, plus one for each su with the right password,
		// minus one for each exit; at 0 the session ends.
		int users = 1;
		w("\r\n# ");
		for (;;) {
			String l = line();
			// Each line is echoed back, as a terminal would, before any output or prompt.
			w(l + "\r\n");
			if (l.startsWith("su - ")) {
				w("Password:");
				if (line().equals("pw"))
					users++;
				w("\r\n");
			} else if (l.equals("exit")) {
				if (--users == 0)
					return;
			} else if (l.length() > 0) {
				Process p = new ProcessBuilder("/bin/sh", "-c", l).directory(dir).redirectErrorStream(true).start();
				BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
				int n = 0;
				for (String o; (o = r.readLine()) != null; n++) {
					if (page > 0 && n > 0 && n % page == 0) {
						w("--More--");
						while (read() != ' ')
							;
						w("\r\n");
					}
					w(o + "\r\n");
				}
				p.waitFor();
			}
			// "$ " shows that an su shell is open; "# " is the login shell.
			w(users > 1 ? "$ " : "# ");
		}
	}
}
