/*
 * Wraps the commons-net FTP client so that each refused command throws IOException carrying the
 * server's last reply, instead of returning false or null. The constructor connects and switches
 * to passive mode. After that, login, setType, chdir, the transfers and listings all run on the
 * one shared connection. quit logs out and disconnects.
 */
package com.belvalin.security.ftp.client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A thin FTP client over commons-net, in passive mode; every refusal of the server throws
 * IOException with its reply.
 */
public class FTPClient {
	private org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	public FTPClient(String host, int port) throws IOException {
		client.connect(host, port);
		// A negative greeting disconnects before throwing, so a failed constructor leaves no open
		// socket.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException(reply);
		}
		// Set once here, so every later transfer and listing on this connection uses passive data
		// connections.
		client.enterLocalPassiveMode();
	}

	private void check(boolean ok) throws IOException {
		if (!ok) throw new IOException(client.getReplyString());
	}

	public void login(String user, String password) throws IOException {
		check(client.login(user, password));
	}

	public void setType(FTPTransferType type) throws IOException {
		check(client.setFileType(type.fileType));
	}

	public void chdir(String dir) throws IOException {
		check(client.changeWorkingDirectory(dir));
	}

	/**
	 * The size of the remote file in bytes.
	 */
	public long size(String file) throws IOException {
		// getSize gives null when the server refuses SIZE. A reply that does not parse as a number
		// also throws, with the reply text.
		String s = client.getSize(file);
		check(s != null);
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new IOException(client.getReplyString());
		}
	}

	public void put(InputStream in, String remoteFile, boolean append) throws IOException {
		if (append) {
			check(client.appendFile(remoteFile, in));
		} else {
			check(client.storeFile(remoteFile, in));
		}
	}

	/**
	 * With resume the server is sent REST offset first and sends the file from there.
	 */
	public void get(OutputStream out, String remoteFile, boolean resume, long offset) throws IOException {
		// With resume false the offset is 0, so the whole file is fetched from its start.
		client.setRestartOffset(resume ? offset : 0);
		check(client.retrieveFile(remoteFile, out));
	}

	public void get(String localFile, String remoteFile, boolean resume, long offset) throws IOException {
		// With resume the local file is opened for append, so the local length should equal offset
		// for the result to come out whole.
		OutputStream out = new FileOutputStream(localFile, resume);
		try {
			get(out, remoteFile, resume, offset);
		} finally {
			out.close();
		}
	}

	/**
	 * Whether the server supports REST.
	 */
	public boolean canResume() throws IOException {
		return client.hasFeature("REST");
	}

	public void delete(String remoteFile) throws IOException {
		check(client.deleteFile(remoteFile));
	}

	/**
	 * The names in dir, or its LIST lines when full.
	 */
	public String[] dir(String dir, boolean full) throws IOException {
		// An empty name becomes null, which lists the current working directory.
		if (dir != null && dir.length() == 0) dir = null;
		if (!full) {
			String[] names = client.listNames(dir);
			check(names != null);
			return names;
		}
		FTPFile[] files = client.listFiles(dir);
		// Success of the full listing is taken from the last reply code rather than from the
		// returned array.
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		String[] lines = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			lines[i] = files[i].getRawListing();
		}
		return lines;
	}

	public void quit() throws IOException {
		// disconnect runs even when logout throws, so the socket is closed either way.
		try {
			client.logout();
		} finally {
			client.disconnect();
		}
	}
}
