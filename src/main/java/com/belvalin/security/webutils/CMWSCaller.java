/*
 * Queues web service requests per server IP and sends them from background worker threads. Init
 * records the config file and starts the worker for the shared "NULL" queue. WSCall either reads
 * the method and timeout from that config or takes them directly, then adds a request to its IP's
 * queue, creating that queue and its worker on first use. Workers drain their queues through pop,
 * and pop and WSCall share the class lock.
 */
package com.belvalin.security.webutils;

import com.belvalin.security.xmlmom.xbConfig;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class CMWSCaller {
	/**
	 * Set only by Init and read by the config-reading WSCall overload.
	 */
	private static String config_filename = null;
	/**
	 * Maps an IP, or "NULL" for calls without one, to the Vector of pending requests for that IP.
	 */
	private static Hashtable hs = new Hashtable();

	public static int Init(String conf_filename) {
		File file = new File(conf_filename);
		// A missing file returns -1 before any state is set or any worker is started.
		if (!file.exists()) return -1;
		config_filename = conf_filename;
		hs.put("NULL", new Vector());// 默认线程组
		CMWSCallerThread worker = new CMWSCallerThread();
		worker.start();
		return 0;
	}

	/**
	 * Each worker calls this with its own id; it gets the oldest request, or null when the queue
	 * is absent or empty.
	 */
	public static synchronized Object pop(String ip) {
		if (ip == null) ip = "NULL";
		Vector queue = (Vector) hs.get(ip);
		if (queue == null) return null;
		if (queue.size() == 0) return null;
		Object request = queue.get(0);
		queue.remove(0);
		return request;
	}

	/**
	 * Always returns null: the request is only queued, and the worker discards the reply.
	 */
	public static synchronized Object WSCall(String wsdlurl, String methodname, Map mHeader, Map mBody, int timeout, String ip) {
		CMWSCallerThread t = null;
		CMWSCallerObject request = new CMWSCallerObject();
		request.wsdlurl = wsdlurl;
		request.methodname = methodname;
		request.mHeader = mHeader;
		request.mBody = mBody;
		request.timeout = timeout;
		Vector queue = null;
		if (ip == null) {
			queue = (Vector) hs.get("NULL");
		} else {
			queue = (Vector) hs.get(ip);// 每台服务器建立一个线程组
		}
		// The first call for a new IP creates its queue and starts one worker for it.
		if (queue == null) {
			queue = new Vector();
			hs.put(ip == null ? "NULL" : ip, queue);
			// 新建线程
			t = new CMWSCallerThread();
			t.id = ip;
		}
		queue.add(request);
		if (t != null) t.start();// 启动线程
		return null;
	}

	public static Object WSCall(String entry, Map mHeader, Map mBody, String ip, int port) {
		// 读取配置文件
		xbConfig cfg = new xbConfig();
		if (entry == null) entry = "";
		// 调用Web Service
		String wsdlurl = null;
		String methodname = null;
		String timeout = null;
		try {
			if (ip == null) {
				// Without an IP, the WSDL address comes from the key entry + ".WsdlURL", for
				// example "DataLog.WsdlURL".
				wsdlurl = cfg.getConfig(config_filename, entry + ".WsdlURL").trim();
			} else {
				// wsdl地址为：http://ip:port/xwbs?wsdl
				StringBuffer wsdlbuf = new StringBuffer();
				wsdlbuf.append("http://").append(ip).append(":").append(port).append("/xwbs?wsdl");
				wsdlurl = wsdlbuf.toString();
			}
			methodname = cfg.getConfig(config_filename, entry + ".Method").trim();
			timeout = cfg.getConfig(config_filename, entry + ".Timeout").trim();
		} catch (Exception ex) {
			// On a lookup failure only the entry name is logged, and any value not yet read stays
			// null.
			System.err.println("WSCall Get Call Entry Error : " + entry);
		}
		return WSCall(wsdlurl, methodname, mHeader, mBody, Integer.parseInt(timeout), ip);
	}

}
