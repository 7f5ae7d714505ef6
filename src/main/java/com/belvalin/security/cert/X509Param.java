/*
 * Holds the inputs for building a certificate: a table of distinguished-name attributes keyed by
 * object identifier, file names for the CA, intermediate and private-key PEM files, a password and
 * output filename, and a validity window. Callers set the public fields and call setAttr, then
 * read the values back through getAttr or getAttrMap. The ATTR_ constants expose X509Principal's
 * identifiers under this class, so callers can build keys without touching X509Principal.
 */
package com.belvalin.security.cert;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.X509Principal;

public class X509Param {

	/**
	 * Hashtable rejects null keys and null values, so setAttr with either one throws
	 * NullPointerException. Setting an identifier a second time replaces the earlier value, so
	 * each attribute holds a single value.
	 */
	private Hashtable attrs = new Hashtable();

	public String		MasterPemFilename		= "ca.pem";
	public String		IntermediatePemFilename	= "int.pem";
	public String		PrivatePemFilename		= "pri.pem";
	
	public String		CertPassword			= "CHANGE_ME";
	public String		CertFilename			= "xclient.pfx";
	
	/**
	 * Both dates are set when the object is built, so unless a caller changes endDate the window
	 * starts and ends at the same instant.
	 */
	public Date			startDate				= new Date();
	public Date			endDate					= new Date();

    public void setAttr(DERObjectIdentifier entry, Object val) {
    	attrs.put(entry, val);
    }
      
    public Object getAttr(DERObjectIdentifier entry) {
    	return attrs.get(entry);
    }
    
    /**
     * Returns the attrs table itself rather than a copy, so changes made through the map show up
     * in getAttr, and the reverse.
     */
    public Map getAttrMap() {
    	return attrs;
    }
    
	/**
	 * Each constant is the same identifier object that X509Principal holds, so a value stored
	 * under ATTR_CN is found again under X509Principal.CN.
	 */
	public static final DERObjectIdentifier ATTR_C = X509Principal.C;
	public static final DERObjectIdentifier ATTR_O = X509Principal.O;
	public static final DERObjectIdentifier ATTR_OU = X509Principal.OU;
	public static final DERObjectIdentifier ATTR_T = X509Principal.T;
	public static final DERObjectIdentifier ATTR_CN = X509Principal.CN;
	public static final DERObjectIdentifier ATTR_SN = X509Principal.SN;
	public static final DERObjectIdentifier ATTR_STREET = X509Principal.STREET;
	public static final DERObjectIdentifier ATTR_SERIALNUMBER = X509Principal.SERIALNUMBER;
	public static final DERObjectIdentifier ATTR_L = X509Principal.L;
	public static final DERObjectIdentifier ATTR_ST = X509Principal.ST;
	public static final DERObjectIdentifier ATTR_SURNAME = X509Principal.SURNAME;
	public static final DERObjectIdentifier ATTR_GIVENNAME = X509Principal.GIVENNAME;
	public static final DERObjectIdentifier ATTR_INITIALS = X509Principal.INITIALS;
	public static final DERObjectIdentifier ATTR_GENERATION = X509Principal.GENERATION;
	public static final DERObjectIdentifier ATTR_UNIQUE_IDENTIFIER = X509Principal.UNIQUE_IDENTIFIER;
	public static final DERObjectIdentifier ATTR_BUSINESS_CATEGORY = X509Principal.BUSINESS_CATEGORY;
	public static final DERObjectIdentifier ATTR_POSTAL_CODE = X509Principal.POSTAL_CODE;
	public static final DERObjectIdentifier ATTR_DN_QUALIFIER = X509Principal.DN_QUALIFIER;
	public static final DERObjectIdentifier ATTR_PSEUDONYM = X509Principal.PSEUDONYM;
	public static final DERObjectIdentifier ATTR_DATE_OF_BIRTH = X509Principal.DATE_OF_BIRTH;
	public static final DERObjectIdentifier ATTR_PLACE_OF_BIRTH = X509Principal.PLACE_OF_BIRTH;
	public static final DERObjectIdentifier ATTR_GENDER = X509Principal.GENDER;
	public static final DERObjectIdentifier ATTR_COUNTRY_OF_CITIZENSHIP = X509Principal.COUNTRY_OF_CITIZENSHIP;
	public static final DERObjectIdentifier ATTR_COUNTRY_OF_RESIDENCE = X509Principal.COUNTRY_OF_RESIDENCE;
	public static final DERObjectIdentifier ATTR_NAME_AT_BIRTH = X509Principal.NAME_AT_BIRTH;
	public static final DERObjectIdentifier ATTR_POSTAL_ADDRESS = X509Principal.POSTAL_ADDRESS;
	public static final DERObjectIdentifier ATTR_TELEPHONE_NUMBER = X509Principal.TELEPHONE_NUMBER;
	public static final DERObjectIdentifier ATTR_EmailAddress = X509Principal.EmailAddress;
	public static final DERObjectIdentifier ATTR_UnstructuredName = X509Principal.UnstructuredName;
	public static final DERObjectIdentifier ATTR_UnstructuredAddress = X509Principal.UnstructuredAddress;
	public static final DERObjectIdentifier ATTR_E = X509Principal.E;
	public static final DERObjectIdentifier ATTR_DC = X509Principal.DC;
	public static final DERObjectIdentifier ATTR_UID = X509Principal.UID;
}
