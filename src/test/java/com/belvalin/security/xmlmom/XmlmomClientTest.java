package com.belvalin.security.xmlmom;

import static org.junit.Assert.*;

import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.util.Vector;

import org.junit.Test;

public class XmlmomClientTest extends StandInTest {
	@Test
	public void connectServerChecksPassword() {
		assertEquals("无法连接XMLMOM，请稍后再试！", CxmlmomReg.xconn.connectServer("alice", "wrong", null, true));
		assertFalse(CxmlmomReg.bLogin);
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
		assertEquals(-1, CxmlmomReg.xconn.cmdCall("pkg.noSuch", new CStringList(true), r));
		assertEquals("Unknown procedure: pkg.noSuch", r.get(0));
	}

	@Test
	public void cmdCallOverEachTransport() {
		String[] protocols = { "SOCKET", "HTTPRAW", "WBS", "XMLRPC" };
		for (int i = 0; i < protocols.length; i++) {
			CxmlmomReg.protocol = protocols[i];
			CStringList p = new CStringList(true);
			p.add("bob");
			p.add(CodecUtils.md5String("bob123"));
			Vector r = new Vector();
			assertEquals(protocols[i], 0, CxmlmomReg.xconn.cmdCall("xbLogin", p, r));
			xDataSet ds = new xDataSet();
			ds.openByteDataSet((byte[]) r.get(1));
			ds.openRecord("DATA");
			assertEquals(protocols[i], "100002", ds.readRecord("USER_ID"));
		}
	}

	@Test
	public void disconnectLogsOut() {
		CxmlmomReg.xconn.connectServer("alice", "alice123", null, true);
		assertTrue(server.clients.containsKey("alice"));
		CxmlmomReg.xconn.disconnect();
		assertFalse(CxmlmomReg.bLogin);
		assertFalse(server.clients.containsKey("alice"));
	}
}
