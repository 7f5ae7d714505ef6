/*
 * Checks the lengths of the generated ids (15, 16 and 32 characters) and the MAC address parsing
 * of upper-cased ifconfig and ipconfig output.
 */
package com.belvalin.security.scmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SeqUtilsTest {

	@Test
	public void sequenceLengths() {
		assertEquals(15, SeqUtils.getNewGUID15().length());
		assertEquals(16, SeqUtils.getLSH().length());
		assertEquals(32, SeqUtils.getLSH32().length());
	}

	@Test
	public void readsMacFromIfconfigAndIpconfig() {
		assertEquals("00:1A:2B:3C:4D:5E", SeqUtils.procLinuxAll(
				"ETH0      LINK ENCAP:ETHERNET  HWADDR 00:1A:2B:3C:4D:5E  \n  INET ADDR:10.0.0.2"));
		assertEquals("00-1A-2B-3C-4D-5E", SeqUtils.procWindowsAll(
				"ETHERNET ADAPTER:\n   PHYSICAL ADDRESS. . . . . . . . . : 00-1A-2B-3C-4D-5E\n"));
		// A loopback entry has no HWADDR, so no address is found and the result is null.
		assertNull(SeqUtils.procLinuxAll("LO  LINK ENCAP:LOCAL LOOPBACK"));
	}
}
