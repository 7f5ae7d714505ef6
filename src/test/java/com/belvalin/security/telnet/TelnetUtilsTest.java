/*
 * Drives TelnetUtils against a TelnetPeer started fresh for each test, with the temporary folder
 * as the working directory of the commands it runs. The shared CStringList receives each call's
 * output, and all() joins it with "|" after every entry, so an empty line shows as "||". down()
 * disconnects and stops the peer after each test.
 */
package com.belvalin.security.telnet;

import static org.junit.Assert.*;

import com.belvalin.security.scmutils.CStringList;
import java.io.FileWriter;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class TelnetUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TelnetPeer peer;
	/**
	 * "# " is the prompt awaited after login; it matches what the peer prints for the login shell.
	 */
	TelnetUtils t = new TelnetUtils("# ");
	CStringList l = new CStringList(true);

	@Before
	public void up() throws Exception {
		peer = new TelnetPeer(tmp.getRoot());
	}

	@After
	public void down() throws Exception {
		t.disconnect();
		peer.close();
	}

	/**
	 * The peer accepts any user name but only the password "pw"; 2000 is the timeout.
	 */
	int login(String pw) {
		return t.connect("127.0.0.1", peer.ss.getLocalPort(), "admin", pw, 2000, null);
	}

	String all() {
		String s = "";
		for (int i = 0; i < l.count(); i++)
			s += l.val(i) + "|";
		return s;
	}

	@Test
	public void connect() {
		assertEquals(-1, login("bad"));
		assertEquals(0, login("pw")); // the same object after a failed connect
	}

	@Test
	public void cmdContent() {
		assertEquals(0, login("pw"));
		// The shell receives printf 'a\n\n b', which prints "a", an empty line and " b". The list
		// holds "a", "" and "b": the empty line is kept and the leading blank is dropped.
		assertEquals(0, t.getCmdContent("printf 'a\\n\\n b'", l, 3000));
		assertEquals("a||b|", all());
		// the prompt of an empty line comes before the echo: the output is still awaited
		t.sendLine("");
		assertEquals(0, t.getCmdContent("sleep 0.5;echo x", l, 3000));
		assertEquals("x|", all());
		// Ctrl+C mode must leave nothing typed ahead of the next command
		t.useType(TelnetUtils.C_CTRL_C);
		assertEquals(0, t.getCmdContent("echo y", l, 3000));
		t.useType(TelnetUtils.C_NORMAL);
		// printf z ends without a newline, so "z" arrives on the same line as the next prompt and
		// must still be split from it. The single entry also shows that nothing from the Ctrl+C
		// mode command carried over.
		assertEquals(0, t.getCmdContent("printf z", l, 3000));
		assertEquals("z|", all());
	}

	@Test
	public void closedSession() throws Exception {
		assertEquals(0, login("pw"));
		t.disconnect();
		assertEquals(-1, t.sendLine("echo a"));
		assertEquals(-1, t.getCmdContent("echo a", l, 1000));
		// ended by the server
		assertEquals(0, login("pw"));
		peer.close();
		// After the peer closes, sendLine may still return 0 until the broken connection is
		// noticed. Up to 40 tries, 50 ms apart (2 seconds), wait for that.
		for (int i = 0; i < 40 && t.sendLine("") == 0; i++)
			Thread.sleep(50);
		assertEquals(-1, t.sendLine("echo a"));
	}

	@Test
	public void fileContent() throws Exception {
		FileWriter f = new FileWriter(tmp.newFile("a.cfg"));
		f.write("# note\nA=1\n\nB=2\n#x\nC=3");
		f.close();
		assertEquals(0, login("pw"));
		assertEquals(0, t.getFileContent("a.cfg", l, 3000));
		// getFileContent keeps comment and blank lines; the Filter variant drops empty lines and
		// lines starting with "#".
		assertEquals("# note|A=1||B=2|#x|C=3|", all());
		assertEquals(0, t.getFileContentFilter("a.cfg", l, 3000));
		assertEquals("A=1|B=2|C=3|", all());
		// With 2 as the last argument, only "A=1" of the three filtered lines remains.
		assertEquals(0, t.getCmdContentFilter("cat a.cfg", l, 3000, 2));
		assertEquals("A=1|", all());
	}

	@Test
	public void fileExists() throws Exception {
		tmp.newFile("f");
		assertEquals(0, login("pw"));
		assertEquals(0, t.FileExists("f", 3000));
		assertEquals(-1, t.FileExists("g", 3000));
	}

	@Test
	public void su() {
		assertEquals(0, login("pw"));
		// "$ " is the prompt awaited while the su shell is open.
		assertEquals(0, t.su("bob", "pw", 2000, "$ "));
		assertEquals("bob", t.getCurrentUser());
		assertEquals(0, t.exit(2000));
		assertEquals("admin", t.getCurrentUser());
		assertEquals("# ", t.PROMPT);
		// The second exit closes the peer's last shell and with it the session, so receive then
		// gives null.
		assertEquals(0, t.exit(2000));
		assertNull(t.receive());
	}

	@Test
	public void more() {
		// The peer pages after every three lines. In C_MORE mode the client answers each
		// "--More--", and the list holds the seven numbers without the pager text.
		peer.page = 3;
		assertEquals(0, login("pw"));
		t.useType(TelnetUtils.C_MORE);
		assertEquals(0, t.getCmdContentFilter("seq 7", l, 3000));
		assertEquals("1|2|3|4|5|6|7|", all());
	}

	@Test
	public void extract() {
		// ExtractLine splits on runs of spaces and tabs and drops empty pieces; ExtractNode splits
		// on each ":" and keeps the empty field between "::".
		t.ExtractLine(" a  b\tc ", l);
		assertEquals("a|b|c|", all());
		t.ExtractNode("a::b", l, ":");
		assertEquals("a||b|", all());
	}
}
