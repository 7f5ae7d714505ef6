/*
 * Checks FileManager's deleteFile codes. It returns -1 before start and 0 once started for a file,
 * which is then gone. It returns 1 for a folder that still holds a file, leaving other files
 * untouched.
 */
package com.belvalin.security.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletesOnlyOnceStarted() throws Exception {
		File f = tmp.newFile("x.txt");
		FileManager fm = new FileManager();
		assertEquals(-1, fm.deleteFile(f.getPath()));
		fm.start();
		try {
			assertEquals(0, fm.deleteFile(f.getPath()));
			assertFalse(f.exists());
			// a folder with files is left, and no other file is touched
			File keep = tmp.newFile("keep");
			File dir = tmp.newFolder("keep me");
			new File(dir, "a").createNewFile();
			assertEquals(1, fm.deleteFile(dir.getAbsolutePath()));
			assertTrue(keep.exists());
		} finally {
			// stop is in finally, so a failed assertion does not leave the manager running.
			fm.stop();
		}
	}
}
