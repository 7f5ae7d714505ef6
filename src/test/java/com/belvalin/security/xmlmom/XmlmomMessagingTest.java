package com.belvalin.security.xmlmom;

import static org.junit.Assert.*;

import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.stubs.XmlmomServer;
import com.belvalin.security.xmldb.xDataSet;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class XmlmomMessagingTest extends StandInTest {
	/**
	 * Capacity 20: add throws IllegalStateException if more messages arrive before they are taken.
	 */
	private ArrayBlockingQueue got = new ArrayBlockingQueue(20);
	/** Prefix of the p2p reply; null refuses. */
	private String answer;
	private CxmlmomSubscribeCallBack handler = new CxmlmomSubscribeCallBack() {
		public byte[] OnReceive(String oid, byte[] content) {
			got.add(oid + ":" + new String(content));
			// A null answer is what p2pCallGivesHandlerAnswer expects to end as "No answer from
			// alice".
			return answer == null ? null : (answer + new String(content)).getBytes();
		}
	};

	@After
	public void tearDown() throws Exception {
		CxmlmomReg.xconn.disconnect();
		if (CxmlmomReg.retry_interval > 0) {
			// the CEchoTask timer ends on the null connection
			CxmlmomReg.finish();
			// Five intervals give the timer time to stop before the next test starts.
			Thread.sleep(5 * CxmlmomReg.retry_interval);
			CxmlmomReg.xconn = new CxmlmomConnection();
		}
	}

	/** Logs in as alice with its callback in cbprotocol on port, started by startClient when allow is TRUE. */
	private void login(String cbprotocol, String allow, int port) throws Exception {
		CxmlmomReg.cbprotocol = cbprotocol;
		CxmlmomReg.callback_allow = allow;
		CxmlmomReg.client_port = port;
		assertEquals("", CxmlmomReg.xconn.connectServer("alice", "alice123", handler, true));
		// xmlServer listens once its thread runs; the XMLRPC and RMI servers listen on return
		if (cbprotocol.equals("XMLRPC") || cbprotocol.equals("RMI")) return;
		// Up to 100 tries 50 ms apart, about 5 s in all; if the port never opens, the loop just
		// ends and the first delivery check fails.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	private static CStringList topics(String t) {
		CStringList l = new CStringList(true);
		l.add(t);
		return l;
	}

	private String next() throws InterruptedException {
		// Gives null after 5 s, so a message that never comes fails an assertEquals instead of
		// blocking the test.
		return (String) got.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void publishReachesSubscribedTopicsOnly() throws Exception {
		login("SOCKET", "TRUE", freePort());
		assertEquals(0, CxmlmomReg.xconn.addSubscribe(topics("t1")));
		assertEquals(0, CxmlmomReg.xconn.addSubscribe(topics("t2")));
		// Non-ASCII text, XML special characters and a newline must come through the encoding
		// unchanged.
		String s = "héllo <&>\n";
		assertEquals(0, CxmlmomReg.xconn.publishToAll("t1", s.getBytes(), 0, 0, true));
		assertEquals("t1:" + s, next());
		assertEquals(0, CxmlmomReg.xconn.publishToOther("t2", s.getBytes(), "bob,alice", 0, 0, true));
		assertEquals("t2:" + s, next());
		assertEquals(0, CxmlmomReg.xconn.removeSubscribe(topics("t2")));
		assertEquals(0, CxmlmomReg.xconn.publishToAll("t2", "x".getBytes(), 0, 0, true));
		assertEquals(0, CxmlmomReg.xconn.publishToAll("t1", "y".getBytes(), 0, 0, true));
		assertEquals("t1:y", next());
		assertEquals(0, got.size());
	}

	@Test
	public void queuedPublishIsSentOnceLoggedIn() throws Exception {
		int n = CQueueManager.count();
		// Before login the publish fails with -1, and CQueueManager holds one more entry.
		assertEquals(-1, CxmlmomReg.xconn.publishToServer("q", "early".getBytes(), 0, 0, true));
		assertEquals(n + 1, CQueueManager.count());
		CxmlmomReg.publish_interval = 100;
		login("SOCKET", "TRUE", freePort());
		assertEquals(0, CxmlmomReg.xconn.addSubscribe(topics("q")));
		// With false the call returns -1, yet the message still reaches the handler.
		assertEquals(-1, CxmlmomReg.xconn.publishToAll("q", "later".getBytes(), 0, 0, false));
		assertEquals("q:later", next());
		assertTrue(server.kept.contains("q:early"));
		CxmlmomReg.xconn.disconnect();
		// Reconnects on the same connection object; subscribing and queued sending must work again
		// after a disconnect.
		assertEquals("", CxmlmomReg.xconn.connectServer("alice", "alice123", handler, true));
		assertEquals(0, CxmlmomReg.xconn.addSubscribe(topics("q")));
		assertEquals(-1, CxmlmomReg.xconn.publishToAll("q", "again".getBytes(), 0, 0, false));
		assertEquals("q:again", next());
	}

	@Test
	public void p2pCallGivesHandlerAnswer() throws Exception {
		login("SOCKET", "TRUE", freePort());
		Vector r = new Vector();
		answer = "re:";
		// alice calls herself: the handler sees oid xbP2P, and its answer re:ping comes back in r.
		assertEquals(0, CxmlmomReg.xconn.p2pCall("alice", "ping".getBytes(), r, 2000));
		assertEquals("re:ping", r.get(0));
		assertEquals("xbP2P:ping", next());
		answer = null;
		r.clear();
		assertEquals(-1, CxmlmomReg.xconn.p2pCall("alice", "ping".getBytes(), r, 2000));
		assertEquals("No answer from alice", r.get(0));
		r.clear();
		assertEquals(-1, CxmlmomReg.xconn.p2pCall("nobody", "ping".getBytes(), r, 2000));
		assertEquals("Not logged in: nobody", r.get(0));
	}

	@Test
	public void p2pReplyThatIsNoDataSetFails() throws Exception {
		// xbP2P answers bytes that are not a data set, so the client fails and puts its fixed
		// error text in r.
		restart(new XmlmomServer(0, usersFile()) {
			protected byte[] command(String cmd, xDataSet msg, Request req) {
				return cmd.equals("xbP2P") ? "no data set".getBytes() : super.command(cmd, msg, req);
			}
		});
		Vector r = new Vector();
		assertEquals(-1, CxmlmomReg.xconn.p2pCall("alice", "ping".getBytes(), r, 2000));
		assertEquals("通信错误！", r.get(0));
	}

	private void publishArrives(String topic) throws Exception {
		// The topic is both the key and the content, and it names the failing protocol in any
		// assertion message.
		assertEquals(topic, 0, CxmlmomReg.xconn.addSubscribe(topics(topic)));
		assertEquals(topic, 0, CxmlmomReg.xconn.publishToAll(topic, topic.getBytes(), 0, 0, true));
		assertEquals(topic + ":" + topic, next());
	}

	@Test
	public void callbackServerOfEachProtocolTakesPublish() throws Exception {
		String[] cb = { "SOCKET", "HTTPRAW", "WBS", "XMLRPC", "RMI" };
		for (int i = 0; i < cb.length; i++) {
			// Each protocol gets its own free port and, after its check, a new connection, so no
			// login or callback server carries over.
			login(cb[i], "TRUE", freePort());
			publishArrives(cb[i]);
			CxmlmomReg.xconn.disconnect();
			CxmlmomReg.xconn = new CxmlmomConnection();
		}
		int rpcPort = freePort();
		String old = CxmlmomReg.xbconfig.getConfig("RPCPort");
		// startRPCServer takes its port from the RPCPort config, so the value is set before the
		// call and put back after it.
		CxmlmomReg.xbconfig.setValue(null, "RPCPort", Integer.toString(rpcPort));
		int ret = new CxmlmomReg().startRPCServer();
		CxmlmomReg.xbconfig.setValue(null, "RPCPort", old);
		assertEquals(0, ret);
		// With callback_allow empty, the login starts no callback server of its own and uses the
		// one startRPCServer opened on rpcPort.
		login("XMLRPC", "", rpcPort);
		publishArrives("RPCPort");
	}

	@Test
	public void echoTaskLogsInOnceServerIsUp() throws Exception {
		server.stop();
		CxmlmomReg.retry_interval = 100;
		// The server is down, so this login fails; with retry_interval at 100 the echo task keeps
		// trying.
		CxmlmomReg.xconn.connectServer("alice", "alice123", handler, false);
		assertFalse(CxmlmomReg.bLogin);
		// Uses the same port the client already tries, so the retries reach it.
		server = new XmlmomServer(CxmlmomReg.server_port, "stubs/xmlmom-users.txt");
		server.start();
		// Waits up to 5 s; the assertion after it checks the server side.
		for (int i = 0; i < 100 && !CxmlmomReg.bLogin; i++) Thread.sleep(50);
		assertTrue(server.clients.containsKey("alice"));
		CxmlmomReg.xconn.disconnect();
		// Five intervals for the disconnect to take effect, after which alice must no longer be
		// among the server's clients.
		Thread.sleep(5 * CxmlmomReg.retry_interval);
		assertFalse(server.clients.containsKey("alice"));
	}
}
