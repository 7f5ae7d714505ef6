/*
 * Runs one client session end to end. It sets up CxmlmomReg and logs in as alice with a handler
 * that prints each arriving message and counts down a latch. It subscribes to "news", publishes to
 * it, and waits up to ten seconds for the message to come back. It then calls xbGetLSH and prints
 * the LSH field of the returned DATA record, or the error text, and disconnects.
 */
import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.xmldb.xDataSet;
import com.belvalin.security.xmlmom.CxmlmomReg;
import com.belvalin.security.xmlmom.CxmlmomSubscribeCallBack;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The xmlmom client against the XMLMOM stand-in of sysconf.dat: logs in as alice with a handler,
 * subscribes to "news", publishes to it, prints what arrives, makes one cmdCall and disconnects.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		final CountDownLatch arrived = new CountDownLatch(1);
		CxmlmomReg.init(false);
		CxmlmomReg.callback_allow = "TRUE";
		CxmlmomReg.client_port = 10057;
		String s = CxmlmomReg.xconn.connectServer("alice", "alice123", new CxmlmomSubscribeCallBack() {
			public byte[] OnReceive(String oid, byte[] content) {
				System.out.println("arrived on " + oid + ": " + new String(content));
				arrived.countDown();
				return content;
			}
		}, true);
		// The string connectServer returns is only printed; success is read from bLogin.
		if (!CxmlmomReg.bLogin) {
			System.out.println("login failed: " + s);
			System.exit(1);
		}
		System.out.println("logged in as " + CxmlmomReg.real_name);
		CStringList topics = new CStringList(true);
		topics.add("news");
		System.out.println("addSubscribe: " + CxmlmomReg.xconn.addSubscribe(topics));
		System.out.println("publishToAll: " + CxmlmomReg.xconn.publishToAll("news", "hello, subscribers".getBytes(), 0, 0, true));
		// The await result is ignored, so the run goes on to cmdCall whether or not the message
		// arrived in time.
		arrived.await(10, TimeUnit.SECONDS);

		Vector r = new Vector();
		int ret = CxmlmomReg.xconn.cmdCall("xbGetLSH", new CStringList(true), r);
		if (ret == 0) {
			xDataSet ds = new xDataSet();
			// On success element 1 of r holds the data set bytes; on failure element 0 holds the
			// error text printed below.
			ds.openByteDataSet((byte[]) r.get(1));
			ds.openRecord("DATA");
			System.out.println("cmdCall xbGetLSH: " + ds.readRecord("LSH"));
		} else {
			System.out.println("cmdCall xbGetLSH failed: " + r.get(0));
		}
		CxmlmomReg.xconn.disconnect();
		System.exit(0);
	}
}
