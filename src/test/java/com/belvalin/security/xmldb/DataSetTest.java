/*
 * Exercises the XML dataset classes: it builds records with AppendRecord, EditRecord and
 * PostRecord, serializes them, reopens the bytes in a new instance and reads fields by name and by
 * index. Each openRecord moves a cursor down one level and closeRecord moves it back up, so reads
 * depend on the order of opens and closes. Other tests cover prefixed element names, a DOCTYPE
 * naming a missing file, embedding one set as text in another, failed opens, and serializing a
 * document other than the instance's own.
 */
package com.belvalin.security.xmldb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DataSetTest {

	/**
	 * Holds XML special characters, quotes and non-ASCII text, so a round trip checks both
	 * escaping and encoding.
	 */
	private static final String TEXT = "a<b>&\"c\" 中文";

	@Test
	public void pureSetRoundTripsNestedRecords() {
		xmlDataSetPure ds = new xmlDataSetPure();
		ds.createNewDataSet(null);
		ds.AppendRecord("HEAD");
		ds.EditRecord("ID", "1");
		ds.PostRecord();
		ds.AppendRecord("OUTER");
		ds.EditRecord("NAME", TEXT);
		// INNER is appended while OUTER is still open, so it nests inside OUTER; the two
		// PostRecord calls close INNER and then OUTER.
		ds.AppendRecord("INNER");
		ds.EditRecord("X", "42");
		ds.PostRecord();
		ds.PostRecord();

		xmlDataSetPure rd = new xmlDataSetPure();
		assertEquals(0, rd.openByteDataSet(ds.toByteXML()));
		// The top level holds HEAD and OUTER, and index 1 is the second of them.
		assertEquals(2, rd.recordCount());
		assertEquals("OUTER", rd.fieldName(1));
		assertEquals(0, rd.openRecord("OUTER"));
		assertEquals(TEXT, rd.readRecord("NAME"));
		// Index 0 is the first field of OUTER, NAME.
		assertEquals(TEXT, rd.readRecord(0));
		assertEquals(0, rd.openRecord("INNER"));
		assertEquals("42", rd.readRecord("X"));
		// Two closes go back from INNER to the top level, where index 0 opens HEAD.
		rd.closeRecord();
		rd.closeRecord();
		rd.openRecord(0);
		assertEquals("1", rd.readRecord("ID"));
		// "<a>" has no closing tag, so opening it fails with -1.
		assertEquals(-1, new xmlDataSetPure().openByteDataSet("<a>".getBytes()));
	}

	@Test
	public void pureSetOpensQualifiedNames() {
		xDataSet ds = new xDataSet();
		ds.openByteDataSet(("<soapenv:Envelope xmlns:soapenv=\"urn:e\">\n <soapenv:Body>\n"
				+ "  <ns1:xWBS xmlns:ns1=\"urn:xWBS\"><ns1:arg0>QUJD</ns1:arg0></ns1:xWBS>\n"
				+ " </soapenv:Body>\n</soapenv:Envelope>").getBytes());
		// Prefixed names are matched as written, prefix included.
		assertEquals(0, ds.openRecord("soapenv:Body"));
		assertEquals(0, ds.openRecord("ns1:xWBS"));
		assertEquals("QUJD", ds.readRecord("ns1:arg0"));
	}

	@Test
	public void jdomSetRoundTripsEscapedTextAndBytes() {
		byte[] bin = new byte[300];
		// The bytes run 0 to 255 and then 0 to 43, so every byte value is present.
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) i;
		xmlDataSetJDom ds = new xmlDataSetJDom();
		ds.createNewDataSet(null);
		ds.AppendRecord("OUTER");
		ds.EditRecord("NAME", TEXT);
		ds.EditRecord_CData("BIN", bin);
		ds.AppendRecord("INNER");
		ds.EditRecord("X", "42");
		ds.PostRecord();
		ds.PostRecord();
		xmlDataSetJDom rd = new xmlDataSetJDom();
		assertEquals(0, rd.openByteDataSet(ds.toByteXML()));
		rd.openRecord("OUTER");
		assertEquals(TEXT, rd.readRecord("NAME"));
		assertEquals(TEXT, rd.readRecord(0));
		// The fields of OUTER, in order, are NAME at 0, BIN at 1 and INNER at 2; openRecord(2)
		// below opens INNER.
		assertEquals("BIN", rd.fieldName(1));
		assertArrayEquals(bin, rd.readRecord_CData("BIN"));
		rd.openRecord(2);
		assertEquals("42", rd.readRecord("X"));
	}

	@Test
	public void jdomPureSetRoundTripsEscapedTextAndBytes() {
		byte[] bin = "binary\0\n".getBytes();
		xmlDataSetJDomPure ds = new xmlDataSetJDomPure();
		ds.createNewDataSet("root");
		ds.AppendRecord("OUTER");
		// A field name containing a space must survive the round trip in this class.
		ds.EditRecord("A NAME", TEXT);
		ds.EditRecord_CData("BIN", bin);
		ds.AppendRecord("INNER");
		ds.EditRecord("X", "42");
		ds.PostRecord();
		ds.PostRecord();
		xmlDataSetJDomPure rd = new xmlDataSetJDomPure();
		assertEquals(0, rd.openByteDataSet(ds.toByteXML()));
		rd.openRecord("OUTER");
		assertEquals(TEXT, rd.readRecord("A NAME"));
		assertEquals(TEXT, rd.readRecord(0));
		assertArrayEquals(bin, rd.readRecord_CData("BIN"));
		// INNER is opened from inside OUTER without a close in between.
		rd.openRecord("INNER");
		assertEquals("42", rd.readRecord(0));
	}

	@Test
	public void setsReadFilesNamingAnAbsentDtd() throws Exception {
		// The DOCTYPE names absent.dtd, a file that does not exist; each reader below must still
		// parse both the file and the bytes.
		byte[] xml = "<!DOCTYPE r SYSTEM \"absent.dtd\"><r><STORE><ID>7</ID></STORE></r>".getBytes();
		File f = File.createTempFile("dataset", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml);
		xDataSet ds = new xDataSet();
		assertEquals(0, ds.readXMLFile(f.getPath()));
		assertEquals(0, ds.openRecord("STORE"));
		assertEquals("7", ds.readRecord("ID"));
		assertEquals(0, new xmlDataSet().readXMLFile(f.getPath()));
		assertEquals(0, new xmlDataSetJDomPure().readXMLFile(f.getPath()));
		assertEquals(0, new xmlDataSet().openByteDataSet(xml));
		assertEquals(0, new xmlDataSetJDomPure().openByteDataSet(xml));
	}

	@Test
	public void pureSetEmbedsAsXmlmomText() throws Exception {
		xDataSet ds = new xDataSet();
		ds.createNewDataSet(null);
		ds.AppendRecord("A");
		ds.EditRecord("T", TEXT);
		ds.PostRecord();
		xDataSet outer = new xDataSet();
		// The toXMLMOM output becomes the text of X in another document, and reading X back must
		// give text that parses as the first set again.
		outer.openByteDataSet(("<M><X>" + ds.toXMLMOM() + "</X></M>").getBytes("UTF-8"));
		xDataSet in = new xDataSet();
		assertEquals(0, in.openByteDataSet(outer.readRecord("X").getBytes("UTF-8")));
		in.openRecord("A");
		assertEquals(TEXT, in.readRecord("T"));
	}

	@Test
	public void failedOpenLeavesTheCursor() {
		byte[] xml = "<r><O>\n<A>1</A></O><B>2</B></r>".getBytes();
		xDataSet p = new xDataSet();
		p.openByteDataSet(xml);
		p.openRecord("O");
		// Both failed opens, by index 0 and by the out-of-range 9, must leave the cursor on O. One
		// closeRecord then returns to the top level, where B reads "2".
		assertEquals(-1, p.openRecord(0));
		assertEquals(-1, p.openRecord(9));
		p.closeRecord();
		assertEquals("2", p.readRecord("B"));
		xmlDataSet j = new xmlDataSet();
		j.openByteDataSet(xml);
		// After the failed open the cursor stays at the top level, where the second element is B.
		assertEquals(-1, j.openRecord("C"));
		assertEquals("B", j.fieldName(1));
		xmlDataSetJDomPure jp = new xmlDataSetJDomPure();
		jp.openByteDataSet(xml);
		assertEquals(-1, jp.openRecord("C"));
		assertEquals("2", jp.readRecord("B"));
	}

	@Test
	public void serializesTheGivenDocument() {
		xmlDataSetPure p = new xmlDataSetPure(), q = new xmlDataSetPure();
		p.createNewDataSet("P");
		q.createNewDataSet("Q");
		q.AppendRecord("A");
		q.PostRecord();
		// getPureXML and toByteXML serialize the document passed in, here q's, not p's own.
		// getPureXML gives only the root's content, without the Q root itself.
		assertEquals("<A/>", p.getPureXML(q.getDocument()));
		assertEquals(q.toXML(), new String(p.toByteXML(q.getDocument())));
		xmlDataSetJDom j = new xmlDataSetJDom(), k = new xmlDataSetJDom();
		j.createNewDataSet("P");
		k.createNewDataSet("Q");
		k.AppendRecord("A");
		k.PostRecord();
		// The JDOM-based classes write an empty element with a space before "/>".
		assertEquals("<A />", j.getPureXML(k.getDocument()));
		assertEquals(k.toXML(), new String(j.toByteXML(k.getDocument())));
		xmlDataSetJDomPure jp = new xmlDataSetJDomPure(), kp = new xmlDataSetJDomPure();
		jp.createNewDataSet("P");
		kp.createNewDataSet("Q");
		kp.AppendRecord("A");
		kp.PostRecord();
		assertEquals("<A />", jp.getPureXML(kp.getDocument()));
		assertEquals(kp.toXML(), new String(jp.toByteXML(kp.getDocument())));
	}
}
