package com.belvalin.security.cert;

import com.belvalin.security.scmutils.CodecUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.jce.X509Principal;

/**
 * The client certificate: its key entry in a PKCS#12 file opened with X509Param's CertPassword.
 */
public class X509Client {
	public String userid = "";
	public String username = "";
	public String passwd = "";
	public X509Certificate xcert = null;
	public PrivateKey priKey = null;

	/**
	 * Reads name + ".pfx"; returns "" or the error text. userid is the subject's UID, username its
	 * CN, passwd the md5 of the file's password.
	 */
	public String loadCert(String name) {
		X509Param param = new X509Param();
		FileInputStream in = null;
		try {
			in = new FileInputStream(name + ".pfx");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, param.CertPassword.toCharArray());
			in.close();
			in = null;
			// The first key entry in alias order wins; certificate-only entries are skipped.
			String alias = null;
			Enumeration e = ks.aliases();
			while (e.hasMoreElements()) {
				String a = (String) e.nextElement();
				if (ks.isKeyEntry(a)) {
					alias = a;
					break;
				}
			}
			if (alias == null) return "No key entry in " + name + ".pfx";
			xcert = (X509Certificate) ks.getCertificate(alias);
			// The key is opened with the same password as the file.
			priKey = (PrivateKey) ks.getKey(alias, param.CertPassword.toCharArray());
			X509Principal subject = new X509Principal(xcert.getSubjectX500Principal().getEncoded());
			userid = firstValue(subject.getValues(X509Principal.UID));
			username = firstValue(subject.getValues(X509Principal.CN));
			// passwd comes from the file password, not from anything in the certificate.
			passwd = CodecUtils.md5String(param.CertPassword);
			return "";
		} catch (Exception e) {
			// in is still open only when the failure came before the keystore was loaded and
			// closed.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e2) {
				}
			}
			return e.toString();
		}
	}

	/**
	 * A missing attribute gives "" rather than null.
	 */
	private String firstValue(Vector v) {
		if (v.size() == 0) return "";
		return v.get(0).toString();
	}
}
