/*
 * Manual driver that queues sample log messages through CMWSCaller to a service at a local IP and
 * port. main sets up the caller from a config file, and then lsh1 queues two DataLog requests;
 * lsh2 would queue one ErrorLog request. For each call, WSCall reads the method and timeout of its
 * entry from the config and builds the WSDL address from the IP and port.
 */
package com.belvalin.security.webutils;

import com.belvalin.security.scmutils.SeqUtils;

import java.util.HashMap;

public class testCuteInfo {

	/**
	 * Both requests share one sequence value in FileName and go to the same IP. The first creates
	 * that IP's queue and worker, the second joins the same queue, and the worker sends them in
	 * order, pausing a second between them.
	 */
	public static void lsh1() {
		String lsh = SeqUtils.getLSH32();
		HashMap h = new HashMap();
		h.put("ActionName", "5");
		h.put("DataSourceName", "GSSW");
		h.put("EntityName", "tb_infodata");
		h.put("FileName", lsh + ".dgf");
		h.put("DataCount", "300");
		// With a null header map, all five entries go as xsd:string body parameters.
		CMWSCaller.WSCall("DataLog", null, h, "127.0.0.1", 11000);
		h = new HashMap();
		h.put("ActionName", "2");
		h.put("DataSourceName", "GSSW");
		h.put("EntityName", "tb_infodata");
		h.put("FileName", lsh + ".dgf");
		h.put("DataCount", "200");
		CMWSCaller.WSCall("DataLog", null, h, "127.0.0.1", 11000);
	}

	/**
	 * Sends one ErrorLog request whose ErrorDesc is a long sample error text containing a stack
	 * trace.
	 */
	public static void lsh2() {
		String msg = "[2009-04-14 16:06:25] <ERROR> "
				+ "CuteInfo Runtime Error : [ErrorMsg=java.sql.SQLException: 列名 'NAME' 无效。\r\n"
				+ "at net.sourceforge.jtds.jdbc.SQLDiagnostic.addDiagnostic(SQLDiagnostic.java:364)\r\n"
				+ "at net.sourceforge.jtds.jdbc.TdsCore.tdsErrorToken(TdsCore.java:2754)\r\n"
				+ "at net.sourceforge.jtds.jdbc.TdsCore.nextToken(TdsCore.java:2195)\r\n"
				+ "at net.sourceforge.jtds.jdbc.TdsCore.getMoreResults(TdsCore.java:620)\r\n"
				+ "at net.sourceforge.jtds.jdbc.JtdsStatement.executeSQLQuery(JtdsStatement.java:372)\r\n"
				+ "at net.sourceforge.jtds.jdbc.JtdsPreparedStatement.executeQuery(JtdsPreparedStatement.java:672)\r\n"
				+ "at org.enhydra.jdbc.core.CorePreparedStatement.executeQuery(Unknown Source)\r\n"
				+ "at com.belvalin.datagrid.database.jdbc.AbstractQueryStatement.executeQuery(Unknown Source)\r\n"
				+ "at com.belvalin.datagrid.database.data.extract.vendor.thread.vendor.GenericResourceMassDataExtractThread.positionCursor(Unknown Source)\r\n"
				+ "at net.sourceforge.jtds.jdbc.SQLDiagnostic.addDiagnostic(SQLDiagnostic.java:364)\r\n"
				+ "at net.sourceforge.jtds.jdbc.TdsCore.tdsErrorToken(TdsCore.java:2754)\r\n"
				+ "at net.sourceforge.jtds.jdbc.TdsCore.nextToken(TdsCore.java:2195)\r\n"
				+ "at net.sourceforge.jtds.jdbc.TdsCore.getMoreResults(TdsCore.java:620)\r\n"
				+ "at net.sourceforge.jtds.jdbc.JtdsStatement.executeSQLQuery(JtdsStatement.java:372)\r\n"
				+ "at net.sourceforge.jtds.jdbc.JtdsPreparedStatement.executeQuery(JtdsPreparedStatement.java:672)\r\n"
				+ "at org.enhydra.jdbc.core.CorePreparedStatement.executeQuery(Unknown Source)\r\n"
				+ "at com.belvalin.datagrid.database.jdbc.AbstractQueryStatement.executeQuery(Unknown Source)\r\n"
				+ "at com.belvalin.datagrid.database.data.extract.vendor.thread.vendor.GenericResourceMassDataExtractThread.positionCursor(Unknown Source)\r\n"
				+ "at com.belvalin.datagrid.database.data.extract.vendor.thread.AbstractResourceMassDataExtractThread.run(Unknown Source)\r\n"
				+ "],[IP=10.1.50.62],[ErrorType=MassExtract],[Action=Mass Data Collect],[DataSource=sqlserver],[Entity=CUTETEST]";
		SeqUtils.getLSH32();
		HashMap h = new HashMap();
		h.put("ErrorTypeName", "System Error");
		h.put("ErrorDesc", msg);
		h.put("ActionName", "0");
		h.put("DataSourceName", "GSSW");
		h.put("EntityName", "tb_infodata");
		CMWSCaller.WSCall("ErrorLog", null, h, "127.0.0.1", 11000);
	}

	public static void main(String[] args) {
		// Must run before any WSCall, because the entry lookups read the file it records.
		CMWSCaller.Init("cuteinfolog.dat");

		// Workers loop forever on non-daemon threads, so the program keeps running after main
		// returns.
		lsh1();

	}

}
