/*
 * Client side of a message-server connection. It logs in, keeps the session in CxmlmomReg's static
 * fields, and starts the timers and callback listener that run in the background. It also
 * publishes, subscribes, makes point-to-point calls and moves files, either through server calls
 * or over FTP. Nearly every request is an xDataSet XML document sent by a new xmlClient to
 * CxmlmomReg.server_port. The string-parameter cmdCall is the shared synchronous step: on success
 * its Vector holds the server message at index 0 and the raw reply bytes at index 1, and callers
 * reopen those bytes to read the DATA record. connect must set bLogin before startClient launches
 * the background services.
 */
package com.belvalin.security.xmlmom;

import com.belvalin.security.ftp.client.FTPClient;
import com.belvalin.security.ftp.client.FTPTransferType;
import com.belvalin.security.scmutils.CStringList;
import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.scmutils.MessageUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

public class CxmlmomConnection {
    /**
     * Set only by startClient, and only for the SOCKET, HTTPRAW and WBS callback protocols; it
     * stays null for the others.
     */
    private xmlServer callbackServer = null;
    /**
     * Set to true by stopClient. Once true, connectServer no longer starts client services and
     * echoServer returns -1 without reconnecting; no shown code sets it back to false.
     */
    private boolean bDisconnected = false;
    /**
     * Kept so stopClient can cancel the echo timer; the publish timer created in startClient is
     * not stored anywhere.
     */
    private Timer echoTimer = null;

    /**
     * Returns "" on success or when already logged in, otherwise an error message. A null username
     * or password means reuse the values stored in CxmlmomReg, where the password is already an
     * MD5 hash; a password passed in is hashed before it is sent.
     */
    private String connect(String username, String passwd) {
        CStringList param = null;
        Vector retData = new Vector();

        // A session that is already logged in short-circuits here, so echoServer's connect(null,
        // null) counts as success without contacting the server.
        if (CxmlmomReg.bLogin) {
            return "";
        }

        if (CxmlmomReg.protocol.equals("CORBA")) {
            // the CORBA link is fetched over XML-RPC before switching back to CORBA
            CxmlmomReg.protocol = "XMLRPC";
            param = new CStringList(true);
            int ret = cmdCall("xbserver.xbGetCorbaLink", param, retData);
            param = null;
            if (ret != 0) {
                // Restoring the protocol on failure keeps later attempts on CORBA, so the next
                // connect repeats the lookup.
                CxmlmomReg.protocol = "CORBA";
                return "无法连接XMLMOM获取Corba连接，请稍后再试！";
            }
            // Index 0 of retData is the command message cmdCall extracted from the reply; here it
            // carries the CORBA link.
            CxmlmomReg.corba_link = retData.get(0).toString();
            CxmlmomReg.protocol = "CORBA";
            retData.clear();
        }

        if (username == null) {
            username = CxmlmomReg.username;
        }

        if (passwd == null) {
            passwd = CxmlmomReg.passwd;
        } else {
            passwd = CodecUtils.md5String(passwd);
            CxmlmomReg.passwd = passwd;
            CxmlmomReg.username = username;
        }
        // The server reads these six values by position: username, hashed password, client IP,
        // client port, server port, client CORBA link.
        param = new CStringList(true);
        param.add(username);
        param.add(passwd);
        param.add(CxmlmomReg.client_ip);
        param.add(new Integer(CxmlmomReg.client_port).toString());
        param.add(new Integer(CxmlmomReg.server_port).toString());
        param.add(CxmlmomReg.client_corba_link);

        int ret = cmdCall("xbLogin", param, retData);
        param.clear();
        if (ret != 0) {
            return "无法连接XMLMOM，请稍后再试！";
        }
        xDataSet ds = new xDataSet();
        // Index 1 is the raw reply; it is reopened to read the DATA record that carries the
        // session fields.
        ret = ds.openByteDataSet((byte[]) retData.get(1));
        String sret = "";
        if (MessageUtils.getCommandResult(ds).equals("OK")) {
            ds.openRecord("DATA");
            CxmlmomReg.user_id = ds.readRecord("USER_ID");
            CxmlmomReg.user_type = ds.readRecord("USER_TYPE");
            CxmlmomReg.client_id = ds.readRecord("CLIENT_ID");
            CxmlmomReg.client_ip = ds.readRecord("CLIENT_IP");
            // The server's reply replaces the client address and both ports. Later doSendRcv calls
            // and the callback listener therefore use the server-assigned values. A non-numeric
            // port string throws NumberFormatException out of connect.
            CxmlmomReg.client_port = new Integer(ds.readRecord("CLIENT_PORT")).intValue();
            CxmlmomReg.server_port = new Integer(ds.readRecord("PORT")).intValue();
            CxmlmomReg.real_name = ds.readRecord("REAL_NAME");
            CxmlmomReg.nick_name = ds.readRecord("NICK_NAME");
            CxmlmomReg.groupList.parse(ds.readRecord("GROUP_LIST"));
            ds.closeRecord();
            // Apart from initTransactionClientOnly, this is the only place that sets bLogin;
            // connectServer checks the flag right after connect returns.
            CxmlmomReg.bLogin = true;
        } else {
            // When the result is not "OK", the server's message is returned and bLogin stays
            // false.
            sret = MessageUtils.getCommandMessage(ds);
        }
        retData.clear();
        // The credentials are stored whether or not the login succeeded, so a later connect(null,
        // null) from echoServer retries with them.
        CxmlmomReg.username = username;
        CxmlmomReg.passwd = passwd;
        return sret;
    }

    /**
     * Ends the local session: clears the login flag, reloads the configuration, blocks restarts
     * through bDisconnected and cancels the echo timer if one exists.
     */
    private void stopClient() {
        CxmlmomReg.bLogin = false;
        CxmlmomReg.loadConfig();
        bDisconnected = true;
        if (echoTimer != null) echoTimer.cancel();
    }

    /**
     * Does nothing when not logged in. The result of the xbLogout call is ignored, and stopClient
     * runs even if the server cannot be reached.
     */
    public void disconnect() {
        if (!CxmlmomReg.bLogin) {
            return;
        }
        CStringList param = new CStringList(true);
        Vector r = new Vector();
        param.add(CxmlmomReg.username);
        param.add(CxmlmomReg.user_id);
        param.add(CxmlmomReg.client_ip);
        param.add(new Integer(CxmlmomReg.client_port).toString());
        cmdCall("xbLogout", param, r);
        param.clear();
        r.clear();
        stopClient();
    }

    // starts the queue publisher, the echo timer, the callback server and the file task
    private void startClient() {
        // Timer.schedule with the current Date runs the first pass at once and then every
        // publish_interval milliseconds; a value of zero or less skips the queue task entirely.
        if (CxmlmomReg.publish_interval > 0) {
            Timer tm = new Timer();
            CQueueTask task = new CQueueTask();
            tm.schedule(task, new Date(), CxmlmomReg.publish_interval);
        }
        // Same scheme for the echo task. Its timer is the only one kept in a field, so it is the
        // only one stopClient can cancel.
        if (CxmlmomReg.retry_interval > 0) {
            echoTimer = new Timer();
            CEchoTask task = new CEchoTask();
            echoTimer.schedule(task, new Date(), CxmlmomReg.retry_interval);
        }
        // The check is a case-sensitive equals, so only the exact string "TRUE" enables a callback
        // listener.
        if (CxmlmomReg.callback_allow.equals("TRUE")) {
            if (CxmlmomReg.cbprotocol.equals("SOCKET") ||
                CxmlmomReg.cbprotocol.equals("HTTPRAW") ||
                CxmlmomReg.cbprotocol.equals("WBS")) {

                this.callbackServer = new xmlServer();
                // client_port may by now hold the value connect read from the login reply.
                this.callbackServer.C_PORT = CxmlmomReg.client_port;
                this.callbackServer.C_TIMEOUT = CxmlmomReg.client_timeout;
                this.callbackServer.start();
            } else if (CxmlmomReg.cbprotocol.equals("RMI")) {
                xbRMIServer rmiServer = new xbRMIServer();
                rmiServer.init(CxmlmomReg.client_ip, CxmlmomReg.client_port);
            } else if (CxmlmomReg.cbprotocol.equals("XMLRPC")) {
                xbRPCServer rpcServer = new xbRPCServer();
                rpcServer.init(CxmlmomReg.client_ip, CxmlmomReg.client_port);
            }
        }
        // The file task starts on every startClient call, whatever the callback settings.
        CFileTask fTask = new CFileTask();
        fTask.start();
    }

    public String connectServer(String username, String passwd, boolean bMustLogin) {
        // bStarted is read before connect because connect sets bLogin. Services then start only if
        // the session was not already up at entry.
        boolean bStarted = CxmlmomReg.bLogin;
        String sret = connect(username, passwd);
        // With bMustLogin false, a failed login still reaches startClient, so the timers and file
        // task run without a session. For example, with the server down, connect returns its
        // error, bStarted is false and startClient runs.
        if (bMustLogin && !CxmlmomReg.bLogin) {
            return sret;
        }

        // After a disconnect, connect above may log in again, but client services are not
        // restarted on this instance.
        if (bDisconnected) {
            return sret;
        }

        if (!bStarted) {
            startClient();
        }
        return sret;
    }

    public String connectServer(String username, String passwd, CxmlmomSubscribeCallBack subCallBack, boolean bMustLogin) {
        boolean bStarted = CxmlmomReg.bLogin;
        // The subscription callback is stored before connect and stays set even when the login
        // fails.
        CxmlmomReg.f_subCallBack = subCallBack;
        String sret = connect(username, passwd);
        if (bMustLogin && !CxmlmomReg.bLogin) {
            return sret;
        }
        if (bDisconnected) {
            return sret;
        }
        if (!bStarted) {
            startClient();
        }
        return sret;
    }

    /**
     * Marks the session as logged in without any server call. After this, connect returns "" at
     * once and internalPublish sends immediately when asked; startClient is not run.
     */
    public int initTransactionClientOnly() {
        CxmlmomReg.bLogin = true;
        return 0;
    }

    /**
     * Uses a fresh xmlClient for each exchange. A null result means the transport failed; cmdCall
     * turns that into -7 and internalPublish into a queued message.
     */
    private byte[] doSendRcv(byte[] data) {
        xmlClient xclient = new xmlClient();
        xclient.C_PORT = CxmlmomReg.server_port;
        xclient.C_TIMEOUT = CxmlmomReg.client_timeout;
        return xclient.doSendRcvByProtocol(data);
    }

    // synchronous server call; on success retData holds the message and the raw reply
    public int cmdCall(String pgName, CStringList param, Vector retData) {
        xDataSet ds = new xDataSet();
        byte[] bret = null;
        // The request has an ACTION record holding COMMAND dbSyncCall, P0 (the program name), P4
        // and P5 (the protocols) and P6 (the argument count), followed by one B record.
        ds.createNewDataSet(null);
        ds.AppendRecord("ACTION");
        ds.EditRecord("COMMAND", "dbSyncCall");
        ds.EditRecord("P0", pgName);
        ds.EditRecord("P4", CxmlmomReg.protocol);
        ds.EditRecord("P5", CxmlmomReg.cbprotocol);
        ds.EditRecord("P6", new Integer(param.count()).toString());
        ds.PostRecord();
        ds.AppendRecord("B");
        // Each argument becomes a repeated P field of the single B record, so the order of the
        // list is the argument order the server sees.
        for (int i = 0; i < param.count(); i++) {
            ds.EditRecord("P", param.val(i));
        }
        ds.PostRecord();
        bret = doSendRcv(ds.toByteXML());
        if (bret == null) {
            return -7;
        }
        ds.openByteDataSet(bret);
        // Any result other than "ERROR" counts as success. On -1 retData holds only the message,
        // so callers must not read index 1 after a failure.
        if (MessageUtils.getCommandResult(ds).equals("ERROR")) {
            retData.add(MessageUtils.getCommandMessage(ds));
            ds.closeDataSet();
            return -1;
        }
        retData.add(MessageUtils.getCommandMessage(ds));
        // The raw bytes are appended after the message; callers reopen them to read the DATA
        // record.
        retData.add(bret);
        ds.closeDataSet();
        return 0;
    }

    // the dbSyncCall of cmdCall above, built as CMClient.cmdCall builds it; the files of
    // inParam.fileList go before it
    public int cmdCall(CCuteMessageParamObj inParam, CCuteMessageReturnObj outParam) {
        xDataSet ds = new xDataSet();
        byte[] bret = null;
        ds.createNewDataSet(null);
        ds.AppendRecord("ACTION");
        ds.EditRecord("COMMAND", "dbSyncCall");
        ds.EditRecord("P0", inParam.pgName);
        ds.EditRecord("P4", CxmlmomReg.protocol);
        ds.EditRecord("P5", CxmlmomReg.cbprotocol);
        ds.EditRecord("P6", new Integer(inParam.paramList.size()).toString());
        ds.PostRecord();
        ds.AppendRecord("B");
        // A null argument is sent as an empty string instead of failing on toString.
        for (int i = 0; i < inParam.paramList.size(); i++) {
            Object o = inParam.paramList.get(i);
            if (o == null) {
                ds.EditRecord("P", "");
            } else {
                ds.EditRecord("P", o.toString());
            }
        }
        ds.PostRecord();
        xmlClient xclient = new xmlClient();
        xclient.C_PORT = CxmlmomReg.server_port;
        xclient.C_TIMEOUT = CxmlmomReg.client_timeout;
        // The files are attached only when fileList is not empty; otherwise the plain protocol
        // exchange is used.
        if (inParam.fileList.size() > 0) {
            bret = xclient.doSendRcvWithFile(ds.toByteXML(), inParam.fileList);
        } else {
            bret = xclient.doSendRcvByProtocol(ds.toByteXML());
        }
        if (bret == null) {
            return -7;
        }
        ds.openByteDataSet(bret);
        int result = 0;
        if (MessageUtils.getCommandResult(ds).equals("ERROR")) {
            result = -1;
        } else {
            // The reply data set is handed over only on success; the message is set in both cases.
            outParam.setDataSet(bret);
        }
        outParam.setMessage(MessageUtils.getCommandMessage(ds));
        ds.closeDataSet();
        return result;
    }

    /**
     * Returns -1 once disconnected. Otherwise it returns 0 when already logged in, or when a
     * re-login with the stored credentials succeeds. A re-login here does not call startClient.
     */
    public int echoServer() {
        if (bDisconnected) {
            return -1;
        }
        String s = connect(null, null);
        if (s.equals("")) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * "XSERVER" makes publish send a dbASyncCall with DEST set to XSERVER.
     */
    public int publishToServer(String oid, byte[] content, int priority, long time_to_drop, boolean bSendImmediate) {
        return publish(oid, content, "XSERVER", priority, time_to_drop, bSendImmediate);
    }

    /**
     * "ALL" makes publish send xbPublish with no DEST field.
     */
    public int publishToAll(String oid, byte[] content, int priority, long time_to_drop, boolean bSendImmediate) {
        return publish(oid, content, "ALL", priority, time_to_drop, bSendImmediate);
    }

    /**
     * The list is sent verbatim as DEST. A list equal to "XSERVER" or "ALL" gets the same special
     * handling as the two methods above.
     */
    public int publishToOther(String oid, byte[] content, String destNameList, int priority, long time_to_drop, boolean bSendImmediate) {
        return publish(oid, content, destNameList, priority, time_to_drop, bSendImmediate);
    }

    /**
     * The command depends on the destination: XSERVER gives dbASyncCall with DEST, ALL gives
     * xbPublish without DEST, and any other value gives xbPublish with DEST set to that value.
     */
    protected int publish(String oid, byte[] content, String destName, int priority, long time_to_drop, boolean bSendImmediate) {
        xDataSet ds = new xDataSet();
        ds.createNewDataSet(null);
        ds.AppendRecord("ACTION");
        if (destName.equals("XSERVER")) {
            ds.EditRecord("COMMAND", "dbASyncCall");
        } else {
            ds.EditRecord("COMMAND", "xbPublish");
        }
        ds.EditRecord("KEY", oid);

        if (!destName.equals("ALL")) {
            ds.EditRecord("DEST", destName);
        }

        // The verify code covers "oid:" plus the content decoded with the platform default
        // charset, while BODY carries the raw bytes as Base64.
        ds.EditRecord("VERIFY", CodecUtils.generateVerifyCode(oid + ":" + new String(content)));
        ds.EditRecord("FROMUID", CxmlmomReg.user_id);
        ds.EditRecord("FROMUNAME", CxmlmomReg.username);
        ds.EditRecord("IP", CxmlmomReg.client_ip);
        ds.EditRecord("FROMCID", CxmlmomReg.client_id);
        // MSGID joins the client id and a fresh id with an underscore; for example, client id C1
        // and id 42 give "C1_42".
        ds.EditRecord("MSGID", CxmlmomReg.client_id + "_" + CxmlmomPubKeyGen.getNewID());
        ds.EditRecord("PRIO", new Integer(priority).toString());
        // CTIME carries the time_to_drop argument unchanged.
        ds.EditRecord("CTIME", new Long(time_to_drop).toString());
        ds.EditRecord("PROTOCOL", CxmlmomReg.protocol);
        ds.EditRecord("CBPROTOCOL", CxmlmomReg.cbprotocol);

        ds.PostRecord();
        ds.AppendRecord("BODY");
        ds.EditRecord("CONTENT", CodecUtils.byteToBase64(content));
        ds.PostRecord();
        // 0 means the message was sent and the server answered OK. A queued message also yields
        // -1, so callers cannot tell queued from failed by the return code.
        int r = internalPublish(ds.toByteXML(), bSendImmediate);
        ds.closeDataSet();
        return r;
    }

    // sends at once when logged in and requested, otherwise queues the message
    protected int internalPublish(byte msg[], boolean bSendImmediate) {
        // Both conditions are required; without a login the message is queued even when immediate
        // sending is requested.
        if (CxmlmomReg.bLogin && bSendImmediate) {
            byte[] bret = doSendRcv(msg);
            if (bret == null) {
                // On a transport failure the message is added to CQueueManager's queue instead of
                // being dropped.
                CQueueManager.addToQueue(msg);
                return -1;
            }
            xDataSet ds2 = new xDataSet();
            // A reply that cannot be parsed is not queued; the call just returns -1.
            if (ds2.openByteDataSet(bret) < 0) {
                ds2.closeDataSet();
                ds2 = null;
                return -1;
            }
            // The outcome is read straight from RESULT/RETURN, and only "OK" counts as success.
            ds2.openRecord("RESULT");
            String sr = ds2.readRecord("RETURN");
            ds2.closeRecord();
            ds2.closeDataSet();
            if (sr.equals("OK")) {
                return 0;
            } else {
                return -1;
            }
        } else {
            CQueueManager.addToQueue(msg);
            return -1;
        }
    }

    /**
     * Subscribes or unsubscribes by passing user id, username and a comma-joined topic string to
     * the given server program. For example, topics a and b give "a,b," with a trailing comma, and
     * an empty list gives "". Returns 0 only for an "OK" reply.
     */
    protected int doSubscribe(CStringList oidList, String subType) {
        CStringList param = new CStringList(true);
        Vector retData = new Vector();
        String topic = "";
        param.add(CxmlmomReg.user_id);
        param.add(CxmlmomReg.username);
        for (int i = 0; i < oidList.count(); i++) {
            topic = topic + oidList.val(i) + ",";
        }
        param.add(topic);
        int ret = cmdCall(subType, param, retData);
        param.clear();
        if (ret < 0) {
            retData.clear();
            return -1;
        }
        xDataSet ds = new xDataSet();
        // Index 1 is the raw reply; it is reopened to check the command result.
        ret = ds.openByteDataSet((byte[]) retData.get(1));
        retData.clear();
        if (ret < 0) {
            return -1;
        }
        if (MessageUtils.getCommandResult(ds).equals("OK")) {
            ret = 0;
        } else {
            ret = -1;
        }
        ds.closeDataSet();
        return ret;
    }

    public int addSubscribe(CStringList oidList) {
        return doSubscribe(oidList, "xbSys.xbSubscribe");
    }

    public int removeSubscribe(CStringList oidList) {
        return doSubscribe(oidList, "xbSys.xbUnSubscribe");
    }

    /**
     * Sends an xbP2P request with WAIT set to TRUE and the given TIMEOUT. Unlike publish, the body
     * goes as a plain String rather than Base64. Returns -1 on transport failure, or 0 after
     * appending the raw reply to retData.
     */
    protected int InternelP2pCall(String destName, byte[] content, Vector retData, int time_out) {
        xDataSet ds = new xDataSet();
        ds.createNewDataSet(null);
        ds.AppendRecord("ACTION");
        ds.EditRecord("COMMAND", "xbP2P");
        ds.EditRecord("KEY", "xbP2P");

        if (!destName.equals("ALL")) {
            ds.EditRecord("DEST", destName);
        }

        ds.EditRecord("VERIFY", CodecUtils.generateVerifyCode("xbP2P:" + new String(content)));
        ds.EditRecord("FROMUID", CxmlmomReg.user_id);
        ds.EditRecord("FROMUNAME", CxmlmomReg.username);
        ds.EditRecord("IP", CxmlmomReg.client_ip);
        ds.EditRecord("FROMCID", CxmlmomReg.client_id);
        ds.EditRecord("MSGID", CxmlmomReg.client_id + "_" + CxmlmomPubKeyGen.getNewID());
        ds.EditRecord("WAIT", "TRUE");
        ds.EditRecord("TIMEOUT", new Integer(time_out).toString());
        ds.EditRecord("PROTOCOL", CxmlmomReg.protocol);
        ds.EditRecord("CBPROTOCOL", CxmlmomReg.cbprotocol);
        ds.PostRecord();
        ds.AppendRecord("BODY");
        // The content bytes are decoded with the platform default charset, the same way as the
        // VERIFY text above.
        ds.EditRecord("CONTENT", new String(content));
        ds.PostRecord();
        byte[] bret = doSendRcv(ds.toByteXML());
        ds.closeDataSet();
        if (bret == null) {
            return -1;
        }
        retData.add(bret);
        return 0;
    }

    /**
     * On return, retData holds the reply CONTENT on success, or an error message on failure.
     */
    public int p2pCall(String destname, byte[] content, Vector retData, int time_out) {
        int ret = InternelP2pCall(destname, content, retData, time_out);
        if (ret == -2) {
            retData.add("通信错误，未登录服务器！");
            return ret;
        } else if (ret < 0) {
            retData.add("通信错误！");
            return ret;
        }
        xDataSet ds = new xDataSet();
        // Index 0 must be the reply InternelP2pCall just appended, so retData has to be empty on
        // entry.
        if (ds.openByteDataSet((byte[]) retData.get(0)) < 0) {
            retData.clear();
            retData.add("通信错误！");
            return -1;
        }
        // The vector is cleared before the result is added, so it never holds the raw bytes when
        // the method returns.
        retData.clear();
        ds.openRecord("RESULT");
        String s = ds.readRecord("RETURN");
        String msg = ds.readRecord("ERRMSG");
        ds.closeRecord();
        if (s.equals("OK")) {
            ds.openRecord("BODY");
            retData.add(ds.readRecord("CONTENT"));
            ds.closeRecord();
        }
        ds.closeDataSet();
        ds = null;
        if (s.equals("OK")) {
            ret = 0;
        } else {
            // On failure retData ends up holding only the server's ERRMSG.
            retData.add(msg);
            ret = -1;
        }
        return ret;
    }

    /**
     * Fetches a serial value through xbGetLSH with no arguments. Returns null if the call fails or
     * the LSH field is empty.
     */
    public String GetServerLSH() {
        CStringList param = new CStringList();
        Vector r = new Vector();
        int ret = cmdCall("xbGetLSH", param, r);
        if (ret < 0) {
            return null;
        }
        xDataSet ds = new xDataSet();
        ds.openByteDataSet((byte[]) r.get(1));
        r.clear();
        ds.openRecord("DATA");
        String lsh = ds.readRecord("LSH");
        ds.closeRecord();
        ds.closeDataSet();
        if (lsh.length() == 0) {
            return null;
        }
        return lsh;
    }

    // registers the transfer on the server and stores the server id in the store
    private void SendFileToServer_GetServerID(CFileStore store, long fileLen) {
        CStringList param = new CStringList(true);
        Vector retData = new Vector();
        // Without an LSH nothing is registered and ServerID keeps its previous value.
        String lsh = GetServerLSH();
        if (lsh == null) {
            return;
        }
        // Arguments by position: file name, length, file id, description, LSH.
        param.add(store.fileName);
        param.add(new Long(fileLen).toString());
        param.add(store.fileID);
        param.add(store.fileDesc);
        param.add(lsh);
        int ret = cmdCall("xbSys.xbFileTransStart", param, retData);
        retData.clear();
        // ServerID is assigned only when xbFileTransStart succeeds. Otherwise it stays empty, and
        // the next PublishFileToServer(store) tries to register again.
        if (ret == 0) {
            store.ServerID = lsh;
        }
    }

    /**
     * Returns the local file length, or -1 if the file cannot be opened or read; the file is
     * closed on both paths.
     */
    private long SendFileToServer_GetFileLen(String fileName) {
        RandomAccessFile f = null;
        long fileLen = -1;
        try {
            f = new RandomAccessFile(fileName, "r");
            fileLen = f.length();
            f.close();
            return fileLen;
        } catch (Exception e) {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e2) {
                }
            }
            return -1;
        }
    }

    // asks the server how many bytes it already has, retrying up to three times
    private long SendFileToServer_GetFilePos(CFileStore store) {
        CStringList param = new CStringList(true);
        Vector retData = new Vector();
        int ret = -1;
        int cnt = 0;
        long startPos = -1;
        // Each failure sleeps three seconds. The third failure returns -1, so there are at most
        // three calls and about nine seconds of waiting.
        while (ret < 0) {
            // The id is added again on each pass because param is cleared after every call.
            param.add(store.ServerID);
            ret = cmdCall("xbSys.xbFileTransPos", param, retData);
            param.clear();
            if (ret < 0) {
                retData.clear();
                try {
                    Thread.currentThread().sleep(3000);
                } catch (Exception e1) {
                }
                cnt++;
                if (cnt >= 3) {
                    return startPos;
                }
            }
        }
        xDataSet ds = new xDataSet();
        ds.openByteDataSet((byte[]) retData.get(1));
        ds.openRecord("DATA");
        // FINISH_BYTE is the next offset to upload; a value that is not numeric throws
        // NumberFormatException out of this method.
        startPos = Long.parseLong(ds.readRecord("FINISH_BYTE"));
        ds.closeRecord();
        ds.closeDataSet();
        retData.clear();
        return startPos;
    }

    /**
     * Only registers the upload and saves the store; no file data is sent. Returns null if the
     * local length cannot be read, otherwise ServerID, which is "" when registration failed. The
     * store is saved even in that case.
     */
    public String PublishFileToServer(String fileID, String fileName, String fileDesc, int blockSize) {
        long fileLen = -1;
        CFileStore store = new CFileStore();

        store.setValue(fileID, fileName, "", fileDesc, blockSize);

        fileLen = SendFileToServer_GetFileLen(fileName);
        if (fileLen < 0) {
            return null;
        }
        this.SendFileToServer_GetServerID(store, fileLen);

        store.toFile();
        return store.ServerID;
    }

    /**
     * Resumes an upload. A store with no ServerID is only registered, and 0 is returned without
     * sending data. Otherwise the upload starts at the server's finished offset and sends
     * blockSize chunks as Base64 through xbFileTransWrite, each with its offset.
     */
    public int PublishFileToServer(CFileStore store) {
        Vector retData = new Vector();
        if (store.ServerID.length() == 0) {
            this.PublishFileToServer(store.fileID, store.fileName, store.fileDesc, store.blockSize);
            return 0;
        }

        long startPos = this.SendFileToServer_GetFilePos(store);
        // When the offset cannot be learned, the store is saved and 0 is returned, leaving the
        // transfer for a later call.
        if (startPos < 0) {
            store.toFile();
            return 0;
        }

        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(store.fileName, "r");
            f.seek(startPos);
            CStringList param = new CStringList(true);
            // Example: 2500 bytes, blockSize 1000, offset 0. Full blocks go at offsets 0 and 1000,
            // a 500-byte copy goes at 2000, and then read returns -1. A blockSize of 0 sends
            // nothing; a negative one throws, which the second handler below turns into -1.
            byte b[] = new byte[store.blockSize];
            int len = f.read(b);
            while (len > 0) {
                param.add(store.ServerID);
                param.add(new Long(startPos).toString());
                if (b.length == len) {
                    param.add(CodecUtils.byteToBase64(b));
                } else {
                    // last, shorter block
                    byte c[] = new byte[len];
                    System.arraycopy(b, 0, c, 0, len);
                    param.add(CodecUtils.byteToBase64(c));
                }
                int ret = -1;
                int cnt = 0;
                // Up to four attempts per block: the counter reaches 4 on the fourth failure and
                // the throw is caught below. Each failure sleeps three seconds first.
                while (ret < 0) {
                    ret = cmdCall("xbSys.xbFileTransWrite", param, retData);
                    // param is cleared only after a success, so every retry resends the same
                    // offset and data.
                    retData.clear();
                    if (ret < 0) {
                        try {
                            Thread.currentThread().sleep(3000);
                        } catch (Exception e1) {
                        }
                        cnt++;
                        if (cnt > 3) {
                            throw new Exception("FileUpload Retry TimeOut");
                        }
                    }
                }
                param.clear();
                // The offset advances by the bytes actually read, so the last short block lands at
                // the right position.
                startPos = startPos + len;
                len = f.read(b);
            }
            b = null;
        } catch (IOException ef) {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e2) {
                }
            }
            return -2;
        } catch (Exception e) {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e2) {
                }
            }
            store.toFile();
            return -1;
        }
        if (f != null) {
            try {
                f.close();
            } catch (Exception e1) {
            }
        }
        return 0;
    }

    // downloads blockwise until the server returns empty content
    public int GetFileFromServerSync(String serverFileName, String localFileName, int blockSize, boolean bResume, String lsh) {
        File ff = new File(localFileName);
        Vector retData = new Vector();
        CStringList param = new CStringList(true);
        RandomAccessFile f = null;
        // A null or empty LSH is fetched from the server; if that fetch gives null, the method
        // returns -1.
        if (lsh == null) {
            lsh = GetServerLSH();
        }

        if (lsh == null) {
            return -1;
        }
        if (lsh.length() == 0) {
            lsh = GetServerLSH();
        }
        if (lsh == null) {
            return -1;
        }

        try {
            long curLen = 0;
            // Without resume the local file is deleted and the download starts at offset 0. With
            // resume, data is appended after the existing length.
            if (!bResume) {
                ff.delete();
            }
            f = new RandomAccessFile(localFileName, "rw");
            // Opening in "rw" mode creates the file, so this check passes whenever the open
            // succeeded; a new file gives curLen 0.
            if (ff.exists()) {
                curLen = f.length();
                f.seek(curLen);
            }
            while (true) {
                // Arguments by position: server file name, offset, block size, LSH. The reply's
                // CONTENT is the next chunk in Base64.
                param.add(serverFileName);
                param.add(new Long(curLen).toString());
                param.add(new Integer(blockSize).toString());
                param.add(lsh);
                int ret = cmdCall("xbSys.xbFileDownload", param, retData);
                param.clear();
                // A failed call returns -1 and leaves any bytes already written in the local file.
                if (ret < 0) {
                    if (f != null) {
                        try {
                            f.close();
                            return -1;
                        } catch (Exception e2) {
                            return -1;
                        }
                    }
                    return -1;
                }
                xDataSet ds = new xDataSet();
                ds.openByteDataSet((byte[]) retData.get(1));
                retData.clear();
                ds.openRecord("DATA");
                String content = ds.readRecord("CONTENT");
                ds.closeRecord();
                ds.closeDataSet();
                // Empty content ends the loop as success. For example, a 2500-byte file with
                // blockSize 1000 is requested at 0, 1000, 2000 and then 2500, where the empty
                // reply stops it.
                if (content.length() <= 0) {
                    break;
                }
                byte[] b = CodecUtils.base64ToByte(content);
                f.write(b);
                curLen = curLen + b.length;
            }
        } catch (Exception e) {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e2) {
                }
            }
            return -2;
        }

        if (f != null) {
            try {
                f.close();
            } catch (Exception e1) {
            }
        }

        return 0;
    }

    /**
     * Logs the start of the transfer through xbSys.FileTransLog, uploads over FTP while skipping
     * bytes the server already has, then logs completion. The results of the log calls are not
     * checked; only a local or FTP failure gives -1.
     */
    public int FtpUploadFileSync(String ServerIp, String username, String password, String localFile,
                                 String RemoteDir, String RemoteFile, byte[] FileDesc, String lsh) {
        FTPClient fc = null;
        InputStream srcStream = null;
        if (lsh == null) {
            lsh = GetServerLSH();
        }
        if (lsh == null) {
            return -1;
        }
        if (lsh.length() == 0) {
            lsh = GetServerLSH();
        }
        if (lsh == null) {
            return -1;
        }

        // The local length is read first; failure returns -1 before anything is logged.
        long fileLen = -1;
        try {
            RandomAccessFile f = new RandomAccessFile(localFile, "r");
            fileLen = f.length();
            f.close();
        } catch (Exception e) {
            return -1;
        }

        CStringList param = new CStringList(true);
        Vector r = new Vector();

        // Start-log arguments by position: LSH, remote file, length, "0", "0", remote directory,
        // description, "0".
        param.add(lsh);
        param.add(RemoteFile);
        param.add(new Long(fileLen).toString());
        param.add("0");
        param.add("0");
        param.add(RemoteDir);
        param.add(new String(FileDesc));
        param.add("0");
        int ret = cmdCall("xbSys.FileTransLog", param, r);
        r.clear();
        param.clear();

        try {
            // The FTP port comes from CxmlmomReg.FtpPort, not from an argument.
            fc = new FTPClient(ServerIp, CxmlmomReg.FtpPort);
            fc.login(username, password);
            fc.setType(FTPTransferType.BINARY);
            if (RemoteDir.length() > 0) {
                fc.chdir(RemoteDir);
            }

            // resume after the part already on the server
            long RemoteFileLen = -1;
            try {
                // If the size query fails, for example because the remote file does not exist, the
                // length stays -1 and the whole file is sent.
                RemoteFileLen = fc.size(RemoteFile);
            } catch (Exception e) {
            }
            srcStream = new FileInputStream(localFile);
            if (RemoteFileLen > 0) {
                // For example, with 4000 of 10000 bytes already on the server, the stream skips
                // 4000 and the remaining 6000 are sent.
                srcStream.skip(RemoteFileLen);
            }
            fc.put(srcStream, RemoteFile, true);
            srcStream.close();
            fc.quit();
        } catch (Exception e) {
            // The error is printed, both streams are closed and -1 is returned without a
            // completion log.
            System.out.println(e.getMessage());
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (Exception e2) {
                }
            }
            if (fc != null) {
                try {
                    fc.quit();
                } catch (Exception e2) {
                }
            }
            return -1;
        }
        // The completion log has five arguments, with the transferred size set equal to the full
        // length.
        param.add(lsh);
        param.add(RemoteFile);
        param.add(new Long(fileLen).toString());
        param.add(new Long(fileLen).toString());
        param.add("1");
        ret = cmdCall("xbSys.FileTransLog", param, r);
        r.clear();
        param.clear();
        return 0;
    }

    /**
     * Mirrors the upload: the remote size is read over FTP, the start is logged, the file is
     * downloaded (resuming when possible) and completion is logged. FTP failures return -1.
     */
    public int FtpDownloadFileSync(String ServerIp, String username, String password, String localFile,
                                   String RemoteDir, String RemoteFile, byte[] FileDesc, String lsh) {
        FTPClient fc = null;
        BufferedOutputStream out = null;
        if (lsh == null) {
            lsh = GetServerLSH();
        }
        if (lsh == null) {
            return -1;
        }
        if (lsh.length() == 0) {
            lsh = GetServerLSH();
        }
        if (lsh == null) {
            return -1;
        }

        CStringList param = new CStringList(true);
        Vector r = new Vector();

        long fileLen = -1;
        int ret = 0;

        try {
            fc = new FTPClient(ServerIp, CxmlmomReg.FtpPort);
            fc.login(username, password);
            // Whether the server can resume is asked right after login and decides the branch
            // below.
            boolean bCanResume = fc.canResume();
            fc.setType(FTPTransferType.BINARY);
            if (RemoteDir.length() > 0) {
                fc.chdir(RemoteDir);
            }
            fileLen = fc.size(RemoteFile);
            // A negative remote size returns -1 before any log call.
            if (fileLen < 0) {
                fc.quit();
                return -1;
            }

            param.add(lsh);
            param.add(RemoteFile);
            param.add(new Long(fileLen).toString());
            param.add("0");
            param.add("0");
            param.add(RemoteDir);
            param.add(new String(FileDesc));
            // The last start-log argument is "1" here, where the upload passes "0".
            param.add("1");
            ret = cmdCall("xbSys.FileTransLog", param, r);
            r.clear();
            param.clear();

            // The local length is -1 when the file is missing, which selects the full download
            // below.
            long localLen = SendFileToServer_GetFileLen(localFile);
            // Resume is used only when the server allows it and the local file already has bytes.
            // The remote data is then appended from offset localLen.
            if (bCanResume && localLen > 0) {
                out = new BufferedOutputStream(new FileOutputStream(localFile, true));
                fc.get(out, RemoteFile, true, localLen);
                out.close();
            } else {
                fc.get(localFile, RemoteFile, false, 0);
            }

            fc.quit();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                }
            }

            if (fc != null) {
                try {
                    fc.quit();
                } catch (Exception e2) {
                }
            }
            return -1;
        }

        param.add(lsh);
        param.add(RemoteFile);
        param.add(new Long(fileLen).toString());
        param.add(new Long(fileLen).toString());
        param.add("1");
        ret = cmdCall("xbSys.FileTransLog", param, r);
        r.clear();
        param.clear();
        return 0;
    }

    /**
     * Deletes the listed files in order after an optional chdir. The first failure skips the
     * remaining names and returns -1, and earlier deletions stay done. An empty array just logs in
     * and quits, returning 0.
     */
    public int FtpDeleteFile(String ServerIp, String username, String password, String RemoteDir, String RemoteFiles[]) {
        FTPClient fc = null;

        try {
            fc = new FTPClient(ServerIp, CxmlmomReg.FtpPort);
            fc.login(username, password);
            if (RemoteDir.length() > 0) {
                fc.chdir(RemoteDir);
            }

            for (int i = 0; i < RemoteFiles.length; i++) {
                fc.delete(RemoteFiles[i]);
            }

            fc.quit();
            return 0;
        } catch (Exception e) {
            if (fc != null) {
                try {
                    fc.quit();
                } catch (Exception e2) {
                }
            }
            return -1;
        }
    }

    /**
     * Lists the current remote directory after an optional chdir. Returns null on any failure.
     */
    public String[] FtpListFile(String ServerIp, String username, String password, String RemoteDir) {
        FTPClient fc = null;

        try {
            fc = new FTPClient(ServerIp, CxmlmomReg.FtpPort);
            fc.login(username, password);
            if (RemoteDir.length() > 0) {
                fc.chdir(RemoteDir);
            }
            String[] aret = fc.dir("", false);
            fc.quit();
            return aret;
        } catch (Exception e) {
            if (fc != null) {
                try {
                    fc.quit();
                } catch (Exception e2) {
                }
            }
            return null;
        }
    }

}
