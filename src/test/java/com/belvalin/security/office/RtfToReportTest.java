/*
 * Runs RtfToReport with a copy of RepTools.exe from the stubs folder placed in a temporary folder,
 * next to an RTF template that holds two &&key&& placeholders. A successful run must write the
 * substituted output as UTF-8 with non-ASCII values intact. A missing template must fail with a
 * message naming it. In both cases the definition and log folders passed to setPath are left
 * empty.
 */
package com.belvalin.security.office;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RtfToReportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The timeout ends the test if the tool never returns.
	 */
	@Test(timeout = 20000)
	public void doReportRunsTheTool() throws Exception
	{
		File dir = tmp.getRoot();
		File def = tmp.newFolder("def"), log = tmp.newFolder("log");
		File exe = new File(dir, "RepTools.exe");
		// COPY_ATTRIBUTES keeps the copied file's attributes, such as its executable permission
		// where the file system has one.
		Files.copy(new File("stubs/RepTools.exe").toPath(), exe.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		Files.write(new File(dir, "t.rtf").toPath(), "{\\rtf1 &&name&& &&projNum&&}".getBytes("UTF-8"));
		RtfToReport rtf = new RtfToReport();
		rtf.setPath(def.getPath() + "/", log.getPath() + "/");
		rtf.setExecuteName(exe.getPath());
		Hashtable values = new Hashtable();
		values.put("name", "张三");
		values.put("projNum", "SCIRD08016");

		assertTrue(rtf.getErrorMsg(), rtf.doReport("t.rtf", "out.rtf", values));
		assertEquals("{\\rtf1 张三 SCIRD08016}",
			new String(Files.readAllBytes(new File(dir, "out.rtf").toPath()), "UTF-8"));
		assertEquals(0, def.list().length + log.list().length);

		assertFalse(rtf.doReport("none.rtf", "x.rtf", values));
		assertTrue(rtf.getErrorMsg(), rtf.getErrorMsg().startsWith("cannot read template none.rtf"));
		assertEquals(0, def.list().length + log.list().length);
	}
}
