/*
 * Runs the XMLMOM client against the test server that StandInTest starts for each test, through
 * the static state in CxmlmomReg, which the base class sets up and restores. The tests cover login
 * with wrong and right passwords, server sequence numbers, the error for an unknown procedure, and
 * a login call over each of four protocol settings. They also cover logout on disconnect, a login
 * refused by a server subclass, and thread counts across repeated connects. The last two tests run
 * without that server: startRPCServer with an empty config file, and xmlClient against a
 * one-connection socket server that answers one line or nothing.
 */
package com.belvalin.security.xmlmom;

import static org.junit.Assert.*;

import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.stubs.XmlmomServer;
import com.belvalin.security.xmldb.xDataSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;

public class XmlmomClientTest extends StandInTest {
	@Test
	public void connectServerChecksPassword() {
		// The wrong password returns the client's connection-failure message and leaves bLogin
		// false.
		assertEquals("无法连接XMLMOM，请稍后再试！", CxmlmomReg.xconn.connectServer("alice", "wrong", null, true));
		assertFalse(CxmlmomReg.bLogin);
		// On success the result is empty, and the user id, real name and the user's two groups
		// come from the server's users file.
		assertEquals("", CxmlmomReg.xconn.connectServer("alice", "alice123", null, true));
		assertTrue(CxmlmomReg.bLogin);
		assertEquals("100001", CxmlmomReg.user_id);
		assertEquals("Alice Liu", CxmlmomReg.real_name);
		assertEquals(2, CxmlmomReg.groupList.count());
	}

	@Test
	public void serverLSHIsNewEachTime() {
		String a = CxmlmomReg.xconn.GetServerLSH();
		assertNotNull(a);
		assertNotEquals(a, CxmlmomReg.xconn.GetServerLSH());
	}

	@Test
	public void unknownProcedureGivesServerMessage() {
		Vector r = new Vector();
		// cmdCall returns -1 and puts the server's message in the first slot of the result vector.
		assertEquals(-1, CxmlmomReg.xconn.cmdCall("pkg.noSuch", new CStringList(true), r));
		assertEquals("Unknown procedure: pkg.noSuch", r.get(0));
	}

	@Test
	public void cmdCallOverEachTransport() {
		// Each protocol setting sends the same login call, and each assertion message names the
		// protocol that failed.
		String[] protocols = { "SOCKET", "HTTPRAW", "WBS", "XMLRPC" };
		for (int i = 0; i < protocols.length; i++) {
			CxmlmomReg.protocol = protocols[i];
			CStringList p = new CStringList(true);
			p.add("bob");
			p.add(CodecUtils.md5String("bob123"));
			Vector r = new Vector();
			assertEquals(protocols[i], 0, CxmlmomReg.xconn.cmdCall("xbLogin", p, r));
			xDataSet ds = new xDataSet();
			// On success the second slot holds the response bytes, reopened here as a dataset to
			// read USER_ID from its DATA record.
			ds.openByteDataSet((byte[]) r.get(1));
			ds.openRecord("DATA");
			assertEquals(protocols[i], "100002", ds.readRecord("USER_ID"));
		}
	}

	@Test
	public void disconnectLogsOut() {
		CxmlmomReg.xconn.connectServer("alice", "alice123", null, true);
		// server.clients holds the users the server sees as logged in; disconnect must remove the
		// entry as well as clear bLogin.
		assertTrue(server.clients.containsKey("alice"));
		CxmlmomReg.xconn.disconnect();
		assertFalse(CxmlmomReg.bLogin);
		assertFalse(server.clients.containsKey("alice"));
	}

	@Test
	public void refusedLoginLeavesClientLoggedOut() throws Exception {
		// restart keeps the old server's file folder. This subclass refuses xbLogin with DENIED
		// and passes every other procedure to the normal handling.
		restart(new XmlmomServer(0, usersFile()) {
			protected xDataSet call(String proc, Vector p, Request req) {
				return proc.equals("xbLogin") ? response("DENIED", "Account locked") : super.call(proc, p, req);
			}
		});
		// The three-argument connectServer returns the server's refusal message as its result.
		assertEquals("Account locked", CxmlmomReg.xconn.connectServer("alice", "alice123", true));
		assertFalse(CxmlmomReg.bLogin);
	}

	/**
	 * Counts the live threads that are CFileTask instances.
	 */
	private static int fileTasks() {
		int n = 0;
		for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
			if (i.next() instanceof CFileTask) n++;
		}
		return n;
	}

	@Test
	public void secondConnectServerStartsNoSecondClient() {
		assertEquals("", CxmlmomReg.xconn.connectServer("alice", "alice123", true));
		int n = fileTasks();
		assertEquals("", CxmlmomReg.xconn.connectServer("alice", "alice123", true));
		// A second connectServer on the same connection must not add CFileTask threads.
		assertEquals(n, fileTasks());
	}

	@Test
	public void startRPCServerWithoutRPCPortStartsNone() throws Exception {
		CxmlmomReg.xbconfig = new xbConfig();
		// The empty file gives a config without an RPC port, and startRPCServer must still return
		// 0.
		CxmlmomReg.xbconfig.Default_ConfigFileName = tmp.newFile("empty.dat").getPath();
		assertEquals(0, new CxmlmomReg().startRPCServer());
	}

	/** Takes one connection on a free port and answers its first line with the encoded "re:" + line, or with nothing. */
	private static int oneLineServer(final boolean answer) throws Exception {
		// Backlog 1 on loopback. The accepting thread closes the socket and the server after the
		// first line, so each call serves exactly one connection.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = ss.accept();
					// A 2-second read timeout keeps the thread from blocking forever on a client
					// that sends nothing.
					s.setSoTimeout(2000);
					try {
						String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						if (answer) s.getOutputStream().write((CodecUtils.EncodeBytes(("re:" + line).getBytes()) + "\n").getBytes());
					} finally {
						s.close();
						ss.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	@Test(timeout = 15000)
	public void rawRequestArrivesAndClosedStreamEndsUnlimitedWait() throws Exception {
		xmlClient x = new xmlClient();
		x.useXML = false;
		// With useXML false, "ping" is sent as a plain line and the encoded reply is decoded to
		// "re:ping".
		x.C_PORT = oneLineServer(true);
		assertEquals("re:ping", new String(x.doSendRcvByProtocol("ping".getBytes())));
		x.useXML = true;
		x.C_PORT = oneLineServer(false);
		// Timeouts of 0 on both the client and CxmlmomReg mean an unlimited wait, which only the
		// closed stream can end. The result must be null, and the test's 15-second timeout catches
		// a hang.
		x.C_TIMEOUT = 0;
		CxmlmomReg.client_timeout = 0;
		assertNull(x.doSendRcvByProtocol("ping".getBytes()));
	}
}
