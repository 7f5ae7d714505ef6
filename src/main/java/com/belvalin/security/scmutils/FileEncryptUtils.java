/*
 * Encrypts a file into a 1024-byte header followed by EncryptUtils output, and reverses that
 * format. EncryptFile draws a random key string and places its bytes in the header through a chain
 * of random positions. It XOR-masks the file length and cipher settings into the header, then
 * streams the input in 4096-byte blocks. DecryptFile reads the header back, rebuilds the cipher
 * name, key size and key, streams the rest, and trims the output to the stored length.
 * setEncryptFileMethod changes the cipher and key length for later EncryptFile calls on the same
 * instance.
 */
package com.belvalin.security.scmutils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Random;

public class FileEncryptUtils {
	private Random seeder;
	
	/**
	 * Key length in characters and count of header positions. Positions must be distinct values in
	 * 64..255 other than 80, so sizes above 191 cannot all be placed.
	 */
	private int C_EN_SIZE = 16;
	private String C_EN_CODEC = "AES";
	
	private static final byte xorBytes[] = "XOR_KEY_CHANGEME".getBytes();
	
	public FileEncryptUtils() {
		super();
		seeder = new SecureRandom();
	}
	
	public void setEncryptFileMethod(String arithmetic, int keySize) {
		C_EN_CODEC = arithmetic;
		C_EN_SIZE = keySize;
	}

	
	public int EncryptFile(String inFilename, String outFilename) {
		// Starts as random bytes; only the offsets written below are overwritten, and every other
		// header byte stays random.
		byte bKey[] = new byte[1024];
		seeder.nextBytes(bKey);
		boolean bFindKey = false;
		String key = "";
		// Each pass appends a random long, made non-negative, written in base 36 (at most 13
		// characters), then cuts the string to C_EN_SIZE. For 16 characters, two passes usually
		// suffice.
		while (!bFindKey) {
			long rn = seeder.nextLong();
			if (rn < 0) {
				rn = -rn;
			}
			key = key + Long.toString(rn, 36);
			if (key.length() >= C_EN_SIZE) {
				key = key.substring(0, C_EN_SIZE);
				bFindKey = true;
				break;
			}
		}
		
		int xorBytesLen = xorBytes.length;
		// Start offset into xorBytes for every mask below, reduced to 0..length-1 and stored at
		// header byte 3 for DecryptFile.
		int xorBytesIdx = seeder.nextInt();
		if (xorBytesIdx < 0)
			xorBytesIdx = -xorBytesIdx;
		xorBytesIdx = xorBytesIdx % xorBytesLen;
		
		byte keyBytes[] = key.getBytes();
		
		EncryptUtils en = new EncryptUtils(C_EN_CODEC);
		en.initKeyDirect(key);
		
		// random distinct header positions (64..255, not 80 where the chain starts) that chain the key bytes together
		int bKeyPos[] = new int[C_EN_SIZE];
		for (int i=0; i<C_EN_SIZE;) {
			int rn = seeder.nextInt();
			if (rn < 0)
				rn = -rn;
			rn = rn % 256;
			if (rn < 64 || rn == 80)
				continue;
			boolean used = false;
			for (int j=0; j<i; j++) {
				if (bKeyPos[j] == rn)
					used = true;
			}
			if (used)
				continue;
			bKeyPos[i] = rn;
			i++;
		}
		
		// header: magic "FSD", xor index, masked file length (4..15), masked key method (16..31)
		bKey[0] = (byte)'F';
		bKey[1] = (byte)'S';
		bKey[2] = (byte)'D';
		bKey[3] = (byte)xorBytesIdx;
		
		byte[] bKeyMethod = new byte[16];
		// Byte 0 holds the key size, byte 1 the cipher-name length, then the name bytes, each
		// masked at the next mask offset. For "AES" at index 5, the size uses xorBytes[5], the
		// length xorBytes[6], and the letters xorBytes[7..9]. The name must fit in 14 bytes.
		bKeyMethod[0] = (byte)(C_EN_SIZE ^ xorBytes[xorBytesIdx%xorBytesLen]);
		bKeyMethod[1] = (byte)(C_EN_CODEC.length() ^ xorBytes[(xorBytesIdx+1)%xorBytesLen]);
		byte[] bEnCodec = C_EN_CODEC.getBytes();
		for (int i=0; i<C_EN_CODEC.length(); i++) {
			bKeyMethod[i + 2] = (byte)(bEnCodec[i] ^ xorBytes[(xorBytesIdx+i+2)%xorBytesLen]);
		}
		System.arraycopy(bKeyMethod, 0, bKey, 16, bKeyMethod.length);
		
		// Offset 80 holds the first position, and each position's byte holds the next, forming a
		// linked chain. Key byte i sits at its position plus 512. For positions 100 then 200:
		// bKey[80]=100, bKey[100]=200, key[0] goes to 612 and key[1] to 712.
		bKey[80] = (byte)bKeyPos[0];
		for (int i=1; i<C_EN_SIZE; i++) {
			bKey[bKeyPos[i - 1]] = (byte)bKeyPos[i];
		}
		for (int i=0; i<C_EN_SIZE; i++) {
			bKey[bKeyPos[i] + 512] = keyBytes[i];
		}
				
		try (BufferedInputStream brIn = new BufferedInputStream(new FileInputStream(inFilename));
			RandomAccessFile brOut = new RandomAccessFile(outFilename, "rw")) {
			brOut.setLength(0);
			
			// The value of available() when the file is opened is written as 12 zero-padded digits
			// and masked into bytes 4..15. DecryptFile trims its output to this length.
			String fnLen = FormatUtils.FormatLong(brIn.available(), "000000000000");
			byte[] bFileLen = fnLen.getBytes();
			for (int i=0; i < bFileLen.length; i++) {
				bFileLen[i] ^= xorBytes[(xorBytesIdx+i)%xorBytesLen]; 
			}
			System.arraycopy(bFileLen, 0, bKey, 4, bFileLen.length);
			
			brOut.write(bKey);
			
			int blockLen = 4096;
			byte[] b = new byte[blockLen];
			int realLen = 0;
			while (true) {
				realLen = brIn.read(b, 0, blockLen);
				if (realLen <= 0)
					break;
				// Only the realLen bytes actually read are written out.
				en.encryptDirect(b);
				brOut.write(b, 0, realLen);
			}
			
		} catch (IOException ie) {
			return -1;
		}
		return 0;
	}

	public int DecryptFile(String inFilename, String outFilename) {
		try (BufferedInputStream brIn = new BufferedInputStream(new FileInputStream(inFilename));
			RandomAccessFile brOut = new RandomAccessFile(outFilename, "rw")) {
			brOut.setLength(0);
			
			byte[] fileHeader = new byte[1024];
			int readLen = brIn.read(fileHeader);
			if (readLen < fileHeader.length)
				throw new IOException("Read EncryptFile error");

			int xorBytesLen = xorBytes.length;
			// Rebuilds the same masks from the index in byte 3, recovering the 12 length digits
			// and the method block.
			int xorBytesIdx = fileHeader[3];
			
			byte[] bFileLen = new byte[12];
			System.arraycopy(fileHeader, 4, bFileLen, 0, bFileLen.length);
			for (int i=0; i < bFileLen.length; i++) {
				bFileLen[i] ^= xorBytes[(xorBytesIdx + i)%xorBytesLen]; 
			}
			// A header that does not yield digits makes parseLong throw, which the catch below
			// turns into -1.
			long fileLen = Long.parseLong(new String(bFileLen));
			
			byte[] bKeyMethod = new byte[16];
			bKeyMethod[0] = (byte)(fileHeader[16] ^ xorBytes[xorBytesIdx%xorBytesLen]);
			bKeyMethod[1] = (byte)(fileHeader[17] ^ xorBytes[(xorBytesIdx+1)%xorBytesLen]);
			for (int i=0; i<bKeyMethod[1]; i++) {
				bKeyMethod[i + 2] = (byte)(fileHeader[18+i] ^ xorBytes[(xorBytesIdx+i+2)%xorBytesLen]);
			}
			
			int keySize = bKeyMethod[0];
			byte tmp[] = new byte[bKeyMethod[1]];
			System.arraycopy(bKeyMethod, 2, tmp, 0, tmp.length);
			String arithmetic = new String(tmp);
			
			// follow the position chain starting at offset 80
			int bKeyPos[] = new int[keySize];
			// Walks the chain from offset 80. Header bytes are signed in Java, so 256 is added to
			// negative values to get back 0..255.
			for (int i=0; i<keySize; i++) {
				if (i == 0) {
					bKeyPos[0] = fileHeader[80];
					if (bKeyPos[0] < 0)
						bKeyPos[0] = 256 + bKeyPos[0];
				} else {
					int rn = fileHeader[bKeyPos[i-1]];
					if (rn < 0)
						rn += 256;
					bKeyPos[i] = rn;
				}
			}
			for (int i=0; i<keySize; i++) {
				if (bKeyPos[i] < 0)
					bKeyPos[i] = 512 + bKeyPos[i];
			}
			byte[] bKey = new byte[keySize];
			// Reads each key byte from its position plus 512, the same layout EncryptFile used.
			for (int i=0; i<keySize; i++) {
				bKey[i] = fileHeader[512 + bKeyPos[i]];
			}
			
			String key = new String(bKey);
			EncryptUtils en = new EncryptUtils(arithmetic);
			en.initKeyDirect(key);
			
			int blockLen = 4096;
			long totalLen = 0;
			byte[] b = new byte[blockLen];
			int realLen = 0;
			while (true) {
				realLen = brIn.read(b, 0, blockLen);
				if (realLen <= 0)
					break;
				en.encryptDirect(b);
				totalLen += realLen;
				// When the running total passes the stored length, the last write is cut to
				// fileLen % 4096. For fileLen 5000, reads of 4096 and 1000 reach 5096, so the
				// second write is 904 bytes.
				if (totalLen > fileLen) {
					realLen = (int)(fileLen % blockLen);
				}
				brOut.write(b, 0, realLen);
			}
		} catch (Exception ie) {
			return -1;
		}
		return 0;
	}
}
