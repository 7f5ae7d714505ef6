package com.belvalin.security.xmlmom;

import static org.junit.Assert.*;

import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.stubs.XmlmomFiles;
import com.belvalin.security.stubs.XmlmomServer;
import com.belvalin.security.xmldb.xDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XmlmomFileTransferTest extends StandInTest {
	private FtpServer ftp;
	private File serverDir, ftpHome, local;
	private byte[] data = new byte[10000];
	/** data with its first 3000 bytes zeroed: a resume that starts over shows. */
	private byte[] head0;

	@Before
	public void setUp() throws Exception {
		serverDir = tmp.newFolder("server");
		server.files = new XmlmomFiles(serverDir.getPath());
		CxmlmomReg.setRootPath(tmp.newFolder("root").getPath());
		// The seed 5 makes each run send the same bytes.
		new Random(5).nextBytes(data);
		head0 = data.clone();
		Arrays.fill(head0, 0, 3000, (byte) 0);
		local = new File(tmp.getRoot(), "a.bin");

		ftpHome = tmp.newFolder("ftp");
		new File(ftpHome, "sub").mkdir();
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read from the listener only
		// after ftp.start() has bound it.
		lf.setPort(0);
		Listener listener = lf.createListener();
		f.addListener("default", listener);
		BaseUser u = new BaseUser();
		u.setName("ftpuser");
		u.setPassword("ftppass");
		u.setHomeDirectory(ftpHome.getPath());
		// WritePermission lets ftpuser store and delete files, which the upload and delete tests
		// need.
		u.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		um.save(u);
		f.setUserManager(um);
		ftp = f.createServer();
		ftp.start();
		CxmlmomReg.FtpPort = listener.getPort();
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	private static void write(File f, byte[] b) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
	}

	private static byte[] read(File f) throws Exception {
		// Gives null for a missing file, so the polling loop in publishedFileIsUploadedByFileTask
		// keeps waiting until the file appears.
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	@Test
	public void publishedFileIsUploadedByFileTask() throws Exception {
		write(local, data);
		// Logged in, so the upload runs apart from this thread; the loop below polls every 100 ms
		// for up to 15 s.
		assertEquals("", CxmlmomReg.xconn.connectServer("alice", "alice123", null, true));
		assertNotNull(CxmlmomReg.xconn.PublishFileToServer("F1", local.getPath(), "test", 1024));
		File up = new File(serverDir, "a.bin");
		long end = System.currentTimeMillis() + 15000;
		while (!Arrays.equals(data, read(up)) && System.currentTimeMillis() < end) Thread.sleep(100);
		assertArrayEquals(data, read(up));
		// Once the upload is done, the store F1 under SysRootPath + fileDir is gone.
		assertFalse(new File(CxmlmomReg.SysRootPath + CxmlmomReg.fileDir, "F1").exists());
	}

	@Test
	public void cutShortUploadResumesFromFinishByte() throws Exception {
		write(local, data);
		// not logged in: the saved store stays for this test to take
		String lsh = CxmlmomReg.xconn.PublishFileToServer("F2", local.getPath(), "test", 1024);
		CStringList p = new CStringList(true);
		p.add(lsh);
		p.add("0");
		p.add(CodecUtils.byteToBase64(Arrays.copyOf(head0, 3000)));
		assertEquals(0, CxmlmomReg.xconn.cmdCall("xbSys.xbFileTransWrite", p, new Vector()));
		CFileStore store = new CFileStore();
		// fromFile gives 0 on success, and the store keeps the lsh that the server knows the
		// upload by.
		assertEquals(0, store.fromFile(new File(CxmlmomReg.SysRootPath + CxmlmomReg.fileDir, "F2").getPath()));
		assertEquals(lsh, store.ServerID);
		assertEquals(0, CxmlmomReg.xconn.PublishFileToServer(store));
		// head0 shows the upload went on from byte 3000: bytes 0 to 2999 stay zero, and only bytes
		// 3000 to 9999 came from the local file.
		assertArrayEquals(head0, read(new File(serverDir, "a.bin")));
	}

	@Test
	public void uploadRetriesFailedPositionAndBlockCalls() throws Exception {
		// The first xbFileTransPos and the first xbFileTransWrite each answer ERROR busy, and
		// later calls go through, so the upload only completes if the client calls again.
		restart(new XmlmomServer(0, usersFile()) {
			private Vector failed = new Vector();

			protected xDataSet call(String proc, Vector p, Request req) {
				if ((proc.equals("xbSys.xbFileTransPos") || proc.equals("xbSys.xbFileTransWrite")) && !failed.contains(proc)) {
					failed.add(proc);
					return response("ERROR", "busy");
				}
				return super.call(proc, p, req);
			}
		});
		write(local, data);
		// The return is ignored: without a login this only leaves the store F3 behind.
		CxmlmomReg.xconn.PublishFileToServer("F3", local.getPath(), "test", 4096);
		CFileStore store = new CFileStore();
		assertEquals(0, store.fromFile(new File(CxmlmomReg.SysRootPath + CxmlmomReg.fileDir, "F3").getPath()));
		assertEquals(0, CxmlmomReg.xconn.PublishFileToServer(store));
		assertArrayEquals(data, read(new File(serverDir, "a.bin")));
	}

	@Test
	public void downloadInBlocksResumesAndFailsOnMissingFile() throws Exception {
		write(new File(serverDir, "d.bin"), data);
		// With false the whole file is fetched. With true below, the local file's 3000 bytes are
		// kept and the rest is appended, which gives head0.
		assertEquals(0, CxmlmomReg.xconn.GetFileFromServerSync("d.bin", local.getPath(), 1024, false, null));
		assertArrayEquals(data, read(local));
		write(local, Arrays.copyOf(head0, 3000));
		assertEquals(0, CxmlmomReg.xconn.GetFileFromServerSync("d.bin", local.getPath(), 1024, true, ""));
		assertArrayEquals(head0, read(local));
		assertEquals(-1, CxmlmomReg.xconn.GetFileFromServerSync("none.bin", local.getPath(), 1024, false, null));
	}

	@Test
	public void ftpUploadResumesPartialRemoteFile() throws Exception {
		write(local, data);
		File remote = new File(ftpHome, "sub/a.bin");
		// The remote file already holds 3000 zeros, and a resumed upload adds bytes 3000 to 9999
		// behind them.
		write(remote, Arrays.copyOf(head0, 3000));
		assertEquals(0, CxmlmomReg.xconn.FtpUploadFileSync("127.0.0.1", "ftpuser", "ftppass", local.getPath(), "sub",
				"a.bin", "test".getBytes(), null));
		assertArrayEquals(head0, read(remote));
		// Each transfer logs two FileTransLog lines, and only their ends are checked. This first
		// line names the remote folder sub and ends in 0, where the download test's line ends in
		// 1.
		assertTrue(((String) server.files.log.get(0)).endsWith(",a.bin,10000,0,0,sub,test,0"));
		assertTrue(((String) server.files.log.get(1)).endsWith(",a.bin,10000,10000,1"));
		// A wrong password fails the FTP login, and the call gives -1.
		assertEquals(-1, CxmlmomReg.xconn.FtpUploadFileSync("127.0.0.1", "ftpuser", "wrong", local.getPath(), "sub",
				"a.bin", "test".getBytes(), null));
	}

	@Test
	public void ftpDownloadResumesPartialLocalFile() throws Exception {
		write(new File(ftpHome, "d.bin"), data);
		write(local, Arrays.copyOf(head0, 3000));
		// An empty remote folder means the FTP home, and it shows as an empty field in the log
		// line below.
		assertEquals(0, CxmlmomReg.xconn.FtpDownloadFileSync("127.0.0.1", "ftpuser", "ftppass", local.getPath(), "",
				"d.bin", "test".getBytes(), null));
		assertArrayEquals(head0, read(local));
		assertTrue(((String) server.files.log.get(0)).endsWith(",d.bin,10000,0,0,,test,1"));
		assertTrue(((String) server.files.log.get(1)).endsWith(",d.bin,10000,10000,1"));
	}

	@Test
	public void ftpListAndDeleteInRemoteDir() throws Exception {
		write(new File(ftpHome, "sub/a.txt"), data);
		write(new File(ftpHome, "sub/b.txt"), data);
		String[] names = CxmlmomReg.xconn.FtpListFile("127.0.0.1", "ftpuser", "ftppass", "sub");
		// Sorted because the listing order is up to the FTP server.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "a.txt", "b.txt" }, names);
		assertEquals(0, CxmlmomReg.xconn.FtpDeleteFile("127.0.0.1", "ftpuser", "ftppass", "sub", new String[] { "a.txt" }));
		assertArrayEquals(new String[] { "b.txt" }, CxmlmomReg.xconn.FtpListFile("127.0.0.1", "ftpuser", "ftppass", "sub"));
	}
}
