package com.belvalin.security.webutils;

import static org.junit.Assert.*;

import com.belvalin.security.stubs.CuteInfoLogService;
import java.util.Hashtable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The workers CMWSCaller starts never end; each test waits for its own calls only.
public class CMWSCallerTest {
	private CuteInfoLogService stub = new CuteInfoLogService(11000, "target/cuteinfo-calls.log");

	@Before
	public void setUp() throws Exception {
		stub.start();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void initAndWSCallByEntryDeliver() throws Exception {
		assertEquals(-1, CMWSCaller.Init("target/missing.dat"));
		assertEquals(0, CMWSCaller.Init("cuteinfolog.dat"));
		Hashtable b = new Hashtable();
		// Newline, non-ASCII and XML special characters must arrive unchanged; the service's log
		// writes the newline as \n.
		b.put("ErrorDesc", "a\nb 名 <&>");
		CMWSCaller.WSCall("ErrorLog", null, b, null, 0);
		b = new Hashtable();
		b.put("FileName", "f1.dgf");
		CMWSCaller.WSCall("DataLog", null, b, "127.0.0.1", 11000);
		String ns = " ns=http://127.0.0.1:11000/xwbs?wsdl auth=null headers={} params=";
		assertNotNull(stub.await("ErrorLog" + ns + "{ErrorDesc=a\\nb 名 <&>}", 10000));
		assertNotNull(stub.await("DataLog" + ns + "{FileName=f1.dgf}", 10000));
	}

	@Test
	public void testCuteInfoMainDeliversTwoDataLogCalls() throws Exception {
		testCuteInfo.main(new String[0]);
		String[] counts = { "DataCount=300", "DataCount=200" };
		String[] actions = { "ActionName=5", "ActionName=2" };
		for (int i = 0; i < 2; i++) {
			String line = stub.await(counts[i], 10000);
			// Waiting on DataCount finds each call's line, and that same line must also name
			// DataLog, the matching ActionName and a .dgf file.
			assertTrue(line, line.indexOf("DataLog") > 0 && line.indexOf(actions[i]) > 0 && line.indexOf(".dgf") > 0);
		}
	}
}
