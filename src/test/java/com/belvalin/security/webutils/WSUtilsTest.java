/*
 * Checks WSUtils against the test service started on a free port before each test. invoke and
 * invokeMap must reach the service and return its reply. invokeMap must also carry the basic
 * authorization, the headers and the body parameters, all of which appear in the service's log
 * line. A call to a port with nothing listening must return null.
 */
package com.belvalin.security.webutils;

import static org.junit.Assert.*;

import com.belvalin.security.stubs.CuteInfoLogService;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WSUtilsTest {
	private CuteInfoLogService stub = new CuteInfoLogService(0, "target/wsutils-calls.log");
	private String url;

	@Before
	public void setUp() throws Exception {
		url = "http://127.0.0.1:" + stub.start() + "/xwbs?wsdl";
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void invokeAndInvokeMapReachTheService() throws Exception {
		WSUtils ws = new WSUtils();
		ws.addStringParam("Name");
		assertEquals("1:getString", ws.invoke(url, "getString", new Object[] { "x" }, 5000));
		ws = new WSUtils();
		ws.setBasicAuthorization("user", "pw");
		// LinkedHashMap keeps insertion order, so the logged maps print in the expected order.
		Map h = new LinkedHashMap();
		h.put("Token", "t1");
		h.put("Who", "me");
		Map b = new LinkedHashMap();
		b.put("ActionName", "5");
		b.put("DataCount", "300");
		// The leading 1 and 2 in the replies and in the log line follow the order of the two calls
		// this test makes to the service.
		assertEquals("2:DataLog", ws.invokeMap(url, "DataLog", h, b, 5000));
		assertNotNull(stub.await("2 DataLog ns=" + url
				+ " auth=user:pw headers={Token=t1, Who=me} params={ActionName=5, DataCount=300}", 1000));
	}

	@Test
	public void invokeWithNothingListeningReturnsNull() throws Exception {
		// The port is free when taken and is closed at once, so the later connection is refused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		assertNull(new WSUtils().invoke("http://127.0.0.1:" + port + "/xwbs", "getString", new Object[0], 2000));
	}
}
