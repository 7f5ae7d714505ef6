package com.belvalin.security.xmldb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataSetTest {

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
		ds.AppendRecord("INNER");
		ds.EditRecord("X", "42");
		ds.PostRecord();
		ds.PostRecord();

		xmlDataSetPure rd = new xmlDataSetPure();
		assertEquals(0, rd.openByteDataSet(ds.toByteXML()));
		assertEquals(2, rd.recordCount());
		assertEquals("OUTER", rd.fieldName(1));
		assertEquals(0, rd.openRecord("OUTER"));
		assertEquals(TEXT, rd.readRecord("NAME"));
		assertEquals(TEXT, rd.readRecord(0));
		assertEquals(0, rd.openRecord("INNER"));
		assertEquals("42", rd.readRecord("X"));
		rd.closeRecord();
		rd.closeRecord();
		rd.openRecord(0);
		assertEquals("1", rd.readRecord("ID"));
		assertEquals(-1, new xmlDataSetPure().openByteDataSet("<a>".getBytes()));
	}

	@Test
	public void pureSetOpensQualifiedNames() {
		xDataSet ds = new xDataSet();
		ds.openByteDataSet(("<soapenv:Envelope xmlns:soapenv=\"urn:e\">\n <soapenv:Body>\n"
				+ "  <ns1:xWBS xmlns:ns1=\"urn:xWBS\"><ns1:arg0>QUJD</ns1:arg0></ns1:xWBS>\n"
				+ " </soapenv:Body>\n</soapenv:Envelope>").getBytes());
		assertEquals(0, ds.openRecord("soapenv:Body"));
		assertEquals(0, ds.openRecord("ns1:xWBS"));
		assertEquals("QUJD", ds.readRecord("ns1:arg0"));
	}

	@Test
	public void jdomSetRoundTripsEscapedTextAndBytes() {
		byte[] bin = new byte[300];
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
		rd.openRecord("INNER");
		assertEquals("42", rd.readRecord(0));
	}
}
