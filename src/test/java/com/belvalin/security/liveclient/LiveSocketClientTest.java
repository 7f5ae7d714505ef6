/*
 * Tests LiveSocketClient against LiveSocketServer on a free port. It covers registration and echo,
 * reconnecting after the server drops clients, reconnecting after NoCommtime of silence, and a
 * failed write. System.out is replaced because the checks wait for lines the client prints, such
 * as "ECHO CLIENTREG,". Every client uses Timeout 200 and CheckInv 1000, with Waittime and
 * NoCommtime set per test.
 */
package com.belvalin.security.liveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvalin.security.stubs.LiveSocketServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LiveSocketClientTest {
	private LiveSocketServer server = new LiveSocketServer();
	private PrintStream stdout = System.out;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		System.setOut(new PrintStream(printed, true));
	}

	/** The client has no stop: end its threads through their public bRunning while the server still answers. */
	@After
	public void tearDown() throws Exception {
		// Tries up to 200 rounds of 25 ms, about five seconds, until no client thread is found.
		for (int k = 0; k < 200; ++k) {
			// Eight slots beyond activeCount, since enumerate silently drops threads that do not
			// fit.
			Thread[] ts = new Thread[Thread.activeCount() + 8];
			int n = Thread.enumerate(ts);
			boolean any = false;
			for (int i = 0; i < n; ++i) {
				if (ts[i] instanceof LiveSocketClientThread) {
					((LiveSocketClientThread) ts[i]).bRunning = false;
					any = true;
				} else if (ts[i] instanceof LiveSocketClientMonitor) {
					((LiveSocketClientMonitor) ts[i]).bRunning = false;
					ts[i].interrupt();
					any = true;
				}
			}
			if (!any) break;
			Thread.sleep(25);
		}
		server.close();
		System.setOut(stdout);
	}

	private LiveSocketClient start(int waittime, int noCommtime) throws Exception {
		LiveSocketDef def = new LiveSocketDef();
		def.Ip = "127.0.0.1";
		// open(0) binds any free port and returns it.
		def.Port = server.open(0);
		def.Timeout = 200;
		def.Waittime = waittime;
		def.NoCommtime = noCommtime;
		def.CheckInv = 1000;
		LiveSocketClient c = new LiveSocketClient(def);
		assertEquals(0, c.start());
		return c;
	}

	private void waitPrinted(String s) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!printed.toString().contains(s) && System.currentTimeMillis() < end) Thread.sleep(10);
		assertTrue(s, printed.toString().contains(s));
	}

	private void waitAccepted(int n) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Also waits until exactly one client is connected, then requires the accept count to be
		// exactly n, not more.
		while ((server.accepted < n || server.clients.size() != 1) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(n, server.accepted);
	}

	@Test
	public void registersPrintsRepliesAndWrites() throws Exception {
		LiveSocketClient c = start(200, 60000);
		waitPrinted("ECHO CLIENTREG,");
		assertTrue(((String) server.lines.get(0)).startsWith("CLIENTREG,"));
		assertEquals(0, c.writeln("hello".getBytes()));
		waitPrinted("ECHO hello");
		assertTrue(server.lines.contains("hello"));
		assertEquals(1, server.accepted);
	}

	@Test
	public void reconnectsAfterWaittimeWhenServerCloses() throws Exception {
		start(300, 60000);
		waitAccepted(1);
		long t = System.currentTimeMillis();
		server.closeClients();
		waitAccepted(2);
		// The second connection must come no sooner than the 300 ms Waittime after the drop.
		assertTrue(System.currentTimeMillis() - t >= 300);
	}

	@Test
	public void reconnectsOnceWhenNothingArrivesForNoCommtime() throws Exception {
		// With echo off the client hears nothing, so it reconnects after the 300 ms NoCommtime.
		// The 150 ms pause then checks that it does not reconnect again at once.
		server.bEcho = false;
		start(200, 300);
		waitAccepted(1);
		waitAccepted(2);
		Thread.sleep(150);
		assertEquals(2, server.accepted);
		assertEquals(1, server.clients.size());
	}

	@Test
	public void failedWriteIsReportedAndReconnects() throws Exception {
		LiveSocketClient c = start(200, 60000);
		waitPrinted("ECHO CLIENTREG,");
		// the reader is held printing the echo of x, so only the writes can meet the closed connection
		final Semaphore printing = new Semaphore(0), go = new Semaphore(0);
		System.setOut(new PrintStream(new OutputStream() {
			// Only the client reader thread's output is held: each byte releases printing and
			// waits on go. Because go is re-released after each acquire, a single release in
			// finally lets all later bytes through.
			public void write(int b) {
				if (!(Thread.currentThread() instanceof LiveSocketClientThread))
					return;
				printing.release();
				go.acquireUninterruptibly();
				go.release();
			}
		}));
		try {
			assertEquals(0, c.writeln("x".getBytes()));
			assertTrue(printing.tryAcquire(5, TimeUnit.SECONDS));
			server.closeClients();
			int r = 0;
			// Writes y every 10 ms, up to 100 times, until writeln reports failure, since the
			// closed connection may take several writes to surface.
			for (int i = 0; i < 100 && r == 0; ++i) {
				Thread.sleep(10);
				r = c.writeln("y".getBytes());
			}
			assertTrue(r < 0);
		} finally {
			// Releasing go lets the held reader finish printing, after which the client must
			// reconnect.
			go.release();
		}
		waitAccepted(2);
	}
}
