/*
 * Typed holder of a commons-net file type code; its constructor is private and BINARY is the only
 * instance.
 */
package com.belvalin.security.ftp.client;

import org.apache.commons.net.ftp.FTP;

public class FTPTransferType {
	public static final FTPTransferType BINARY = new FTPTransferType(FTP.BINARY_FILE_TYPE);

	int fileType;

	private FTPTransferType(int fileType) {
		this.fileType = fileType;
	}
}
