/*
 * Builds a RESPONSE record with RESULT and MESSAGE fields in each of the two dataset classes,
 * serializes it and opens the bytes in a fresh instance. It then checks that MessageUtils reads
 * both fields back: the getCommand* methods for xDataSet and the *XML variants for xmlDataSet.
 */
package com.belvalin.security.scmutils;

import static org.junit.Assert.assertEquals;

import com.belvalin.security.xmldb.xDataSet;
import com.belvalin.security.xmldb.xmlDataSet;

import org.junit.Test;

public class MessageUtilsTest {

	@Test
	public void readsResultAndMessageFromBothSets() {
		xDataSet ds = new xDataSet();
		ds.createNewDataSet(null);
		ds.AppendRecord("RESPONSE");
		ds.EditRecord("RESULT", "ERROR");
		ds.EditRecord("MESSAGE", "no such procedure");
		ds.PostRecord();
		xDataSet rd = new xDataSet();
		// Reopening from bytes makes the reads go through a parsed document, not the one built in
		// memory.
		rd.openByteDataSet(ds.toByteXML());
		assertEquals("ERROR", MessageUtils.getCommandResult(rd));
		assertEquals("no such procedure", MessageUtils.getCommandMessage(rd));

		xmlDataSet xs = new xmlDataSet();
		xs.createNewDataSet(null);
		xs.AppendRecord("RESPONSE");
		xs.EditRecord("RESULT", "OK");
		xs.EditRecord("MESSAGE", "done");
		xs.PostRecord();
		xmlDataSet xr = new xmlDataSet();
		xr.openByteDataSet(xs.toByteXML());
		assertEquals("OK", MessageUtils.getCommandResultXML(xr));
		assertEquals("done", MessageUtils.getCommandMessageXML(xr));
	}
}
