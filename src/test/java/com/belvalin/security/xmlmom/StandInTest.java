package com.belvalin.security.xmlmom;

import com.belvalin.security.scmutils.CommaUtils;
import com.belvalin.security.stubs.XmlmomServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the XMLMOM stand-in on a free port for each test and points the client at it; every
 * public static field of CxmlmomReg is put back afterwards.
 */
public abstract class StandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected XmlmomServer server;
	/**
	 * Only public fields are listed; get(null) and set(null) below need each of them to be static.
	 */
	private Field[] reg = CxmlmomReg.class.getFields();
	private Object[] saved = new Object[reg.length];

	protected String usersFile() throws Exception {
		return "stubs/xmlmom-users.txt";
	}

	@Before
	public void startStandIn() throws Exception {
		CxmlmomReg.loadConfig();
		// The values are saved after loadConfig, so @After puts back the loaded config and not the
		// values set below.
		for (int i = 0; i < reg.length; i++) saved[i] = reg[i].get(null);
		server = new XmlmomServer(0, usersFile());
		CxmlmomReg.server_ip = "127.0.0.1";
		CxmlmomReg.server_port = server.start();
		CxmlmomReg.client_timeout = 3000;
		CxmlmomReg.protocol = "SOCKET";
		CxmlmomReg.bLogin = false;
		CxmlmomReg.xconn = new CxmlmomConnection();
		CxmlmomReg.groupList = new CommaUtils();
	}

	@After
	public void stopStandIn() throws Exception {
		CxmlmomReg.xconn.disconnect();
		server.stop();
		for (int i = 0; i < reg.length; i++) reg[i].set(null, saved[i]);
	}

	/** Puts s, which keeps the file folder, in place of the running stand-in. */
	protected void restart(XmlmomServer s) throws Exception {
		server.stop();
		s.files = server.files;
		server = s;
		CxmlmomReg.server_port = server.start();
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		// The port is free only when it is checked, because something else can bind it before the
		// caller does.
		s.close();
		return p;
	}
}
