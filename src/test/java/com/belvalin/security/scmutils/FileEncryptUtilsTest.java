/*
 * Checks FileEncryptUtils by encrypting files, decrypting them back and comparing the bytes, and
 * by checking that the encrypted file is always 1024 bytes larger. Other cases cover output files
 * that already exist, inputs that are too short or were never encrypted, and two encryptors built
 * in the same millisecond.
 */
package com.belvalin.security.scmutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Encrypts data to enc<n> and decrypts it to dec<n>, with n keeping file names apart between
	 * calls in one test. The encrypted size must be exactly 1024 bytes more than the input: 0
	 * bytes gives 1024 and 12388 gives 13412.
	 */
	private void roundTrip(FileEncryptUtils fe, byte[] data, int n) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), data);
		File enc = new File(tmp.getRoot(), "enc" + n);
		File dec = new File(tmp.getRoot(), "dec" + n);
		assertEquals(0, fe.EncryptFile(in.getPath(), enc.getPath()));
		assertEquals(data.length + 1024, enc.length());
		assertEquals(0, fe.DecryptFile(enc.getPath(), dec.getPath()));
		assertArrayEquals("round trip " + n, data, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void roundTripsEveryKeyLayout() throws Exception {
		FileEncryptUtils fe = new FileEncryptUtils();
		// The fixed seed 7 makes the data the same on every run.
		Random r = new Random(7);
		byte[] small = new byte[1000];
		// 3 * 4096 + 100 = 12388 bytes, a size that is not a multiple of 4096.
		byte[] blocks = new byte[3 * 4096 + 100];
		r.nextBytes(small);
		r.nextBytes(blocks);
		roundTrip(fe, new byte[0], 0);
		roundTrip(fe, small, 1);
		// Runs the same 12388 bytes through one encryptor 298 more times (n = 2 to 299), so a
		// fault that shows only on some calls is caught.
		for (int i = 2; i < 300; i++)
			roundTrip(fe, blocks, i);
	}

	@Test
	public void writesOverExistingFilesWithLongKey() throws Exception {
		FileEncryptUtils fe = new FileEncryptUtils();
		fe.setEncryptFileMethod("AES", 32);
		// enc1 and dec1 already hold 9000 bytes each. The length check (5 + 1024) and the byte
		// comparison pass only if the outputs replace those files completely.
		Files.write(new File(tmp.getRoot(), "enc1").toPath(), new byte[9000]);
		Files.write(new File(tmp.getRoot(), "dec1").toPath(), new byte[9000]);
		roundTrip(fe, "hello".getBytes(), 1);
	}

	@Test
	public void decryptRefusesShortOrPlainFile() throws Exception {
		File in = tmp.newFile();
		// 100 bytes is shorter than the 1024 bytes every encrypted file carries, and 2000 zero
		// bytes are long enough but were never encrypted; both must give -1.
		Files.write(in.toPath(), new byte[100]);
		assertEquals(-1, new FileEncryptUtils().DecryptFile(in.getPath(), new File(tmp.getRoot(), "o").getPath()));
		Files.write(in.toPath(), new byte[2000]);
		assertEquals(-1, new FileEncryptUtils().DecryptFile(in.getPath(), new File(tmp.getRoot(), "o").getPath()));
	}

	@Test
	public void encryptorsMadeTogetherUseDifferentKeys() throws Exception {
		File in = tmp.newFile(), ea = new File(tmp.getRoot(), "ea"), eb = new File(tmp.getRoot(), "eb");
		FileEncryptUtils a, b;
		long t;
		// Repeats until both encryptors were built within one value of currentTimeMillis, so
		// differing outputs cannot come from differing clock readings.
		do {
			t = System.currentTimeMillis();
			a = new FileEncryptUtils();
			b = new FileEncryptUtils();
		} while (t != System.currentTimeMillis());
		a.EncryptFile(in.getPath(), ea.getPath());
		b.EncryptFile(in.getPath(), eb.getPath());
		// in is empty, so each output consists only of the 1024 added bytes.
		assertFalse(Arrays.equals(Files.readAllBytes(ea.toPath()), Files.readAllBytes(eb.toPath())));
	}
}
