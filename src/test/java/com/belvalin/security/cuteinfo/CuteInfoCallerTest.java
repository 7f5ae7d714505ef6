/*
 * Tests CuteInfoCaller, CMClient and certificate login against the XmlmomServer from the stubs
 * package, set up by StandInTest. usersFile provides a single account line for carol whose
 * password is X509Param's CertPassword, the same password the certificate test writes its pfx
 * with.
 */
package com.belvalin.security.cuteinfo;

import static org.junit.Assert.*;

import com.belvalin.security.cert.X509Param;
import com.belvalin.security.stubs.XmlmomServer;
import com.belvalin.security.xmldb.xDataSet;
import com.belvalin.security.xmlmom.CCuteMessageParamObj;
import com.belvalin.security.xmlmom.CCuteMessageReturnObj;
import com.belvalin.security.xmlmom.CMClient;
import com.belvalin.security.xmlmom.CxmlmomReg;
import com.belvalin.security.xmlmom.StandInTest;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class CuteInfoCallerTest extends StandInTest {
	private String users;

	protected String usersFile() throws Exception {
		users = tmp.newFile("users.txt").getPath();
		// Colon-separated account: name carol, the certificate password, then 200003, which
		// certificateLogin later expects as user_id.
		write(users, "carol:" + new X509Param().CertPassword + ":200003:1:Carol Zhao:carol:");
		return users;
	}

	@Test
	public void callAuthFromSysconf() throws Exception {
		StringBuffer out = new StringBuffer();
		// A successful auth call returns 0, and out ends up holding exactly the text that was
		// sent.
		assertEquals(0, new CuteInfoCaller().CuteInfoCallAuth("user=alice", out));
		assertEquals("user=alice", out.toString());
		// Points the client at a port with no listener. The call must fail with a negative code
		// within three seconds rather than hang.
		CxmlmomReg.server_port = freePort();
		long t = System.currentTimeMillis();
		assertTrue(new CuteInfoCaller().CuteInfoCallAuth("x", new StringBuffer()) < 0);
		assertTrue(System.currentTimeMillis() - t < 3000);
	}

	@Test
	public void callSendsAndSavesFiles() throws Exception {
		File recv = tmp.newFolder("recv");
		StringBuffer out = new StringBuffer();
		// The answer is the query followed by each received file as name:size. Here that is
		// "q;note.txt:10" for the 10-byte "hello note", saved into recv.
		assertEquals(0, new CuteInfoCaller().CuteInfoCall("q", note(), recv.getPath(), out));
		assertEquals("q;note.txt:10", out.toString());
		assertEquals("hello note", new String(Files.readAllBytes(new File(recv, "note.txt").toPath())));
	}

	@Test
	public void callRefusesNameOutsideRecvPath() throws Exception {
		server.stop();
		// This server prefixes "../" to the first returned file name, so the client is sent a name
		// that points outside recv.
		server = new XmlmomServer(0, users) {
			protected xDataSet call(String proc, Vector p, XmlmomServer.Request req) {
				req.fileNames.set(0, "../" + req.fileNames.get(0));
				return super.call(proc, p, req);
			}
		};
		// start returns the port actually bound, since 0 asks for any free one.
		CxmlmomReg.server_port = server.start();
		StringBuffer out = new StringBuffer();
		String recv = tmp.newFolder("recv").getPath();
		// The call must fail with "Save File Error" and write nothing into recv's parent folder.
		assertEquals(-1, new CuteInfoCaller().CuteInfoCall("q", note(), recv, out));
		assertEquals("Save File Error", out.toString());
		assertFalse(new File(tmp.getRoot(), "note.txt").exists());
	}

	@Test
	public void cmClientCalls() throws Exception {
		CMClient c = new CMClient();
		c.initSocketParam("127.0.0.1", CxmlmomReg.server_port, 3000);
		CCuteMessageParamObj in = new CCuteMessageParamObj();
		in.pgName = "pkgCuteInfo.CallUserAuth";
		in.paramList.add("abc");
		CCuteMessageReturnObj out = new CCuteMessageReturnObj();
		// A known procedure returns 0 with message OK, and its parameter comes back in the DATA
		// field of the DATA record.
		assertEquals(0, c.cmdCall(in, out));
		assertEquals("OK", out.getMessage());
		out.getDataSet().openRecord("DATA");
		assertEquals("abc", out.getDataSet().readRecord("DATA"));
		in.pgName = "pkg.noSuch";
		// An unknown procedure returns -1, with the server's message naming it.
		assertEquals(-1, c.cmdCall(in, out));
		assertEquals("Unknown procedure: pkg.noSuch", out.getMessage());
		c.initSocketParam("127.0.0.1", freePort(), 3000);
		// With nothing listening on the port the call returns -7.
		assertEquals(-7, c.cmdCall(in, out));
	}

	@Test
	public void certificateLogin() throws Exception {
		CxmlmomReg.setRootPath(tmp.getRoot().getPath());
		File pfx = new File(tmp.getRoot(), "xclient.pfx");
		// With no pfx, init(true) returns an error naming xclient.pfx. A wrong password gives the
		// keystore's "password was incorrect" error, and the right one gives null.
		assertTrue(CxmlmomReg.init(true).indexOf("xclient.pfx") >= 0);
		writeCert(pfx, "not" + new X509Param().CertPassword);
		assertTrue(CxmlmomReg.init(true).indexOf("password was incorrect") >= 0);
		writeCert(pfx, new X509Param().CertPassword);
		assertNull(CxmlmomReg.init(true));
		// With null name and password the login uses the certificate: user_id becomes the subject
		// UID 200003, and the server registers carol.
		assertEquals("", CxmlmomReg.xconn.connectServer(null, null, CxmlmomReg.f_subCallBack2, true));
		assertTrue(CxmlmomReg.bLogin);
		assertEquals("200003", CxmlmomReg.user_id);
		assertTrue(server.clients.containsKey("carol"));
	}

	private String note() throws Exception {
		File f = new File(tmp.newFolder("in"), "note.txt");
		write(f.getPath(), "hello note");
		return f.getPath();
	}

	private static void write(String fn, String s) throws Exception {
		Files.write(new File(fn).toPath(), s.getBytes("UTF-8"));
	}

	/**
	 * Writes a self-signed certificate with subject CN=carol, UID=200003, valid for 86400000 ms
	 * (one day). Its key is stored under alias xclient, and the pfx is protected by the given
	 * password.
	 */
	private static void writeCert(File f, String password) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		X509V3CertificateGenerator c = new X509V3CertificateGenerator();
		X509Principal dn = new X509Principal("CN=carol, UID=200003");
		c.setSerialNumber(BigInteger.ONE);
		c.setIssuerDN(dn);
		c.setSubjectDN(dn);
		c.setNotBefore(new Date());
		c.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		c.setPublicKey(kp.getPublic());
		c.setSignatureAlgorithm("SHA256WithRSA");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore, which must happen before setKeyEntry.
		ks.load(null, null);
		ks.setKeyEntry("xclient", kp.getPrivate(), password.toCharArray(), new Certificate[] { c.generate(kp.getPrivate()) });
		FileOutputStream out = new FileOutputStream(f);
		ks.store(out, password.toCharArray());
		out.close();
	}
}
