/*
 * Wraps one Apache Axis dynamic Call for invoking SOAP operations by URL and operation name. The
 * constructor creates the Call, and the add methods declare string, header or file-attachment
 * parameters on it. invoke and invokeMap then set the timeout, operation and endpoint and send the
 * given values. Declarations build up on the Call, so the values passed must match them in number
 * and order. Errors are printed to stderr, and the invoke methods then return null.
 */
package com.belvalin.security.webutils;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class WSUtils {
	private Service service = new Service();
	/**
	 * Stays null if createCall fails.
	 */
	private Call call = null;

	public WSUtils() {
		try {
			call = (Call) service.createCall();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}

	public Call getCall() {
		return call;
	}

	public void setBasicAuthorization(String username, String passwd) {
		call.setUsername(username);
		call.setPassword(passwd);
	}

	public void addStringParam(String name) {
		call.addParameter(name, org.apache.axis.encoding.XMLType.XSD_STRING,
				javax.xml.rpc.ParameterMode.IN);
	}

	/**
	 * Maps DataHandler to a custom QName with the JAF serializer factories, so the value is sent
	 * as an attachment.
	 */
	public void addFileParam(String name) {
		javax.xml.namespace.QName qAtta = new javax.xml.namespace.QName(
				"http://fileTransfer.sample", "myns:DataHandler");
		call.registerTypeMapping(
				javax.activation.DataHandler.class,
				qAtta,
				org.apache.axis.encoding.ser.JAFDataHandlerSerializerFactory.class,
				org.apache.axis.encoding.ser.JAFDataHandlerDeserializerFactory.class);
		call.addParameter(name, qAtta, javax.xml.rpc.ParameterMode.IN);
	}

	public Object invoke(String wsdlurl, String methodname,
			java.lang.Object[] parameters, int timeout) {
		Object result = null;
		try {
			call.setTimeout(new Integer(timeout));
			// The endpoint URL also serves as the namespace of the operation name.
			call.setOperationName(new javax.xml.namespace.QName(wsdlurl,
					methodname));
			call.setTargetEndpointAddress(new java.net.URL(wsdlurl));
			result = call.invoke(parameters);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return result;
	}

	/**
	 * Declares a string input parameter carried in the SOAP header rather than the body.
	 */
	public void addHeader(String name) {
		javax.xml.namespace.QName qName = new javax.xml.namespace.QName(name);
		call.addParameterAsHeader(qName,
				org.apache.axis.encoding.XMLType.XSD_STRING,
				String.class, javax.xml.rpc.ParameterMode.IN,
				javax.xml.rpc.ParameterMode.IN);
	}

	/**
	 * Declares one parameter per map key, header keys first and then body keys, and passes the
	 * values in that same order. This depends on each map iterating the same way both times it is
	 * walked.
	 */
	public Object invokeMap(String wsdlurl, String methodname, Map mHeader,
			Map mBody, int timeout) {
		Object result = null;
		try {
			call.setTimeout(new Integer(timeout));
			call.setOperationName(new javax.xml.namespace.QName(wsdlurl,
					methodname));
			call.setTargetEndpointAddress(new java.net.URL(wsdlurl));
			if (mHeader != null) {
				Iterator iter = mHeader.entrySet().iterator();
				while (iter.hasNext()) {
					String key = (String) ((Map.Entry) iter.next()).getKey();
					addHeader(key);
				}
			}
			if (mBody != null) {
				Iterator iter = mBody.entrySet().iterator();
				while (iter.hasNext()) {
					String key = (String) ((Map.Entry) iter.next()).getKey();
					addStringParam(key);
				}
			}
			// Example: no header and a five-entry body give headSize 0, bodySize 5 and a five-slot
			// array filled from index 0.
			int headSize = 0;
			if (mHeader != null)
				headSize = mHeader.size();
			int bodySize = 0;
			if (mBody != null)
				bodySize = mBody.size();
			Object[] parameters = new Object[headSize + bodySize];
			int idx = 0;
			if (mHeader != null) {
				Iterator iter = mHeader.entrySet().iterator();
				while (iter.hasNext())
					parameters[idx++] = ((Map.Entry) iter.next()).getValue();
			}
			if (mBody != null) {
				Iterator iter = mBody.entrySet().iterator();
				while (iter.hasNext())
					parameters[idx++] = ((Map.Entry) iter.next()).getValue();
			}
			// The reply is read as an xsd:string.
			call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
			result = call.invoke(parameters);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return result;
	}

	/**
	 * Sends a local file as a DataHandler attachment, together with a string name, to a "transfer"
	 * operation on a fixed endpoint. It uses its own Service and Call rather than the instance's
	 * and prints the reply.
	 */
	public void test() {

		String fileName = "C:/sample.txt";
		javax.activation.DataHandler dh = new javax.activation.DataHandler(
				new javax.activation.FileDataSource(fileName));

		String endpoint = "http://localhost:8080/axis/services/FileTransfer";

		Service service = new Service();
		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(new java.net.URL(endpoint));
			call.setOperationName(new QName(endpoint, "transfer"));

			QName qnameattachment = new QName("http://fileTransfer.sample",
					"myns:DataHandler");
			call.registerTypeMapping(
					dh.getClass(),
					qnameattachment,
					org.apache.axis.encoding.ser.JAFDataHandlerSerializerFactory.class,
					org.apache.axis.encoding.ser.JAFDataHandlerDeserializerFactory.class);

			call.addParameter("s1", qnameattachment,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("s2", org.apache.axis.encoding.XMLType.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);

			call.setReturnClass(String.class);
			String ret = (String) call.invoke(new Object[] { dh, "aaaaaa.txt" });
			System.out.println("transfer success....");
			System.out.println(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
