/*
 * Process-wide static registry of client identity, server connection settings, key material and
 * subscriber callbacks, shared by the messaging classes. Settings come either from
 * initSocketParam, which fixes the identity and server, or from loadConfig, which reads xbconfig;
 * bSelfLoaded makes whichever runs first win. init loads the configuration and then optionally a
 * certificate found under SysRootPath, so setRootPath should be called before it.
 */
package com.belvalin.security.xmlmom;

import com.belvalin.security.cert.X509Client;
import com.belvalin.security.scmutils.CommaUtils;
import com.belvalin.security.scmutils.FileOpt;
import com.belvalin.security.scmutils.NetUtils;
import com.belvalin.security.webutils.xWebServer;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.omg.CORBA.ORB;

public class CxmlmomReg {
	static public xbLog xblog = new xbLog();
	static public xbConfig xbconfig  = new xbConfig();
	static public CxmlmomConnection xconn = new CxmlmomConnection();
	static public String username ;
	static public String passwd ;
	static public String client_id ;
	static public String user_id ;
	static public String user_type ;
	static public String client_ip ;
	static public String real_name ;
	static public String nick_name;
	static public int client_port ;
	/**
	 * Null by default, which makes doCommandXML fall back to f_subCallBack2; assigning a handler
	 * here overrides the default.
	 */
	static public CxmlmomSubscribeCallBack f_subCallBack = null;
	static public CxmlmomSubscribeCallBack2 f_subCallBack2 = new CxmlmomSubscribeCallBack2 ();
	static public String server_ip;
	static public int server_port;
	static public String rmiURL;
	static public String rpcURL;
	static public int client_timeout;
	static public long retry_interval;
	static public long publish_interval;
	
	static public String queueDevice;
	static public String queueDir;
	static public String fileDir ;
	static public String msgDir ;
	static public String protocol ;
	static public String cbprotocol ;
	
	static public String callback_allow;
	
	static public CommaUtils groupList = new CommaUtils();
	static public boolean bLogin = false;
	/**
	 * Set by initSocketParam or loadConfig, after which loadConfig returns at once.
	 */
	static private boolean bSelfLoaded = false;
	
	static public PublicKey pubKey;
	static public PrivateKey priKey;
	static public X509Certificate x509cert;
	
	static public CMessagePool MessagePool = new CMessagePool();
	static public ORB orbClient = null;
	static public String corba_link = "";
	static public String client_corba_link = "";
	static public String SysRootPath = "";
	static public int FtpPort = 21;
	
	static {
		username = "";
		passwd = "";
		//客户端参数
		client_id = "";
		user_id = "";
		user_type = "";
		client_ip = "";
		real_name = "";
		nick_name = "";
		client_port = 0;

		//xmlmom Server参数
		rmiURL = "";
		rpcURL = "";
		server_ip = "";
		server_port = 0;
		client_timeout = 0;
		retry_interval = 0;
		publish_interval = 0;
		
		queueDevice = "";
		queueDir = "";
		fileDir = "upload";
		msgDir = "msgpool";
		protocol = "SOCKET";
		cbprotocol = "SOCKET";
		callback_allow = "";
		
		bLogin = false;
		pubKey = null;
		priKey = null;
		x509cert = null;
	}
	
	static public void initSocketParam(String Server_Ip,int Server_Port,int TimeOut) {
		username = "TransClient";
		passwd = "";
		user_id = "000000";
		user_type = "0";
		client_id = NetUtils.getLocalIPHex();
		real_name = NetUtils.getLocalName();
		nick_name = NetUtils.getLocalName();
		groupList.parse("");
		server_ip = Server_Ip;
		server_port = Server_Port;
		client_timeout = TimeOut;
			
		// Marks settings as loaded so a later loadConfig, including the one inside init, does not
		// overwrite the server parameters given here.
		bSelfLoaded = true;	
		}
	
	static public String init(boolean bUseCertFile) {
		
		loadConfig();
		if (!bUseCertFile ) return null;
		
		X509Client cert = new X509Client ();
		String s = cert.loadCert(SysRootPath+"xclient");
		// A non-empty string from loadCert is an error message returned to the caller, with the
		// identity and key fields left as they were; an empty string means success.
		if (s.length() > 0 ) {
			return s ;
		}
		user_id = cert.userid;
		username = cert.username;
		passwd = cert.passwd;
		x509cert = cert.xcert;
		pubKey = x509cert.getPublicKey();
		priKey = cert.priKey;
		return null;
	}
	
	static public void finish () {
			xconn = null;	
	}
	
	static public  void loadConfig (){ 
		
		Integer iTmp = null;
		if (bSelfLoaded) return ;
		// ServerName and PROTOCOL are assigned whatever getConfig returns, while the integer
		// settings change only when the key yields a non-null value, keeping their defaults of 0
		// otherwise.
		server_ip = xbconfig.getConfig("ServerName");
		iTmp = xbconfig.getConfigInt("ServerPort");
		if (iTmp != null) server_port = iTmp.intValue();
		
		iTmp = xbconfig.getConfigInt("ClientTimeOut");
		if (iTmp != null) client_timeout = iTmp.intValue();
		protocol = xbconfig.getConfig("PROTOCOL");
		bSelfLoaded = true;		
	}

	static public void setRootPath(String rootPath) {
		// init loads the certificate from this path plus "xclient", so set it before calling init.
		SysRootPath = FileOpt.Dir2Path(rootPath);
	}

	/**
	 * Returns 0 when RPCPort is not configured; otherwise it returns the result of xWebServer.init
	 * on that port.
	 */
	public int startRPCServer() {
		xWebServer w = new xWebServer();
		Integer port = xbconfig.getConfigInt("RPCPort");
		if (port == null) return 0;
		else return w.init(null,port);
	}

}
