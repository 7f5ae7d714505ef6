/*
 * Telnet connection with a daemon reader thread that appends everything read to buf under the
 * object's lock, and sets closed when the stream ends or fails. receive drains buf without
 * blocking. send writes straight to the output stream. connect must be called before send or
 * receive, and a new connect resets buf and closed.
 */
package com.belvalin.security.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * telnet收发：选项协商由TelnetClient处理，读线程把收到的字节存入缓冲，receive不阻塞地取走
 */
public class TelnetIO {

	private TelnetClient tc = null;
	private OutputStream out = null;
	private ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private boolean closed = false;

	public void connect(String ip, int port) throws Exception {
		tc = new TelnetClient();
		// 接受服务器回显，双方抑制GA
		tc.addOptionHandler(new EchoOptionHandler(false, false, false, true));
		tc.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
		tc.connect(ip, port);
		out = tc.getOutputStream();
		final InputStream in = tc.getInputStream();
		// Reset before the reader starts, so receive does not return bytes or a closed state left
		// from an earlier connection.
		synchronized (this) {
			buf.reset();
			closed = false;
		}
		Thread t = new Thread() {
			public void run() {
				byte[] b = new byte[4096];
				int n = 0;
				try {
					// read blocks until data arrives. Both end of stream (-1) and an IOException
					// end the loop and fall through to setting closed.
					while ((n = in.read(b)) != -1) {
						synchronized (TelnetIO.this) {
							buf.write(b, 0, n);
						}
					}
				} catch (IOException e) {
				}
				synchronized (TelnetIO.this) {
					closed = true;
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void send(byte[] b) throws IOException {
		synchronized (this) {
			// Only the check holds the lock; the write happens outside it, so a slow write does
			// not hold up receive or the reader.
			if (closed || !tc.isConnected())
				throw new IOException("connection closed");
		}
		out.write(b);
		out.flush();
	}

	/**
	 * 返回上次调用以来收到的字节，没有则返回空数组；连接已断开且无数据时抛IOException
	 * 
	 * @return
	 * @throws IOException
	 */
	public synchronized byte[] receive() throws IOException {
		byte[] b = buf.toByteArray();
		// Closed is reported only once buf is empty, so bytes that arrived before the close are
		// still returned first.
		if (b.length == 0 && closed)
			throw new IOException("connection closed");
		buf.reset();
		return b;
	}

	public void disconnect() throws IOException {
		if (tc != null && tc.isConnected())
			tc.disconnect();
	}
}
