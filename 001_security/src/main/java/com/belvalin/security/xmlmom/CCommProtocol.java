package com.belvalin.security.xmlmom;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.xmldb.xDataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class CCommProtocol
{
    public static String soapHead = "<?xml version='1.0' encoding='UTF-8'?>\n"+
"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"+
"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"+
"<SOAP-ENV:Body>\n"+
"<ns1:getStringResponse xmlns:ns1=\"urn:xWBS\"\n"+
"SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"+
"<return xsi:type=\"xsd:string\">";
        public static String soapTail = "</return>\n"+
"</ns1:getStringResponse>\n"+
"</SOAP-ENV:Body>\n"+
"</SOAP-ENV:Envelope>";
    public static void ClientSendMsgSocketHttp(String host, PrintWriter out, String protocol,
                                               byte[] outall)
    {
        if (protocol.equals("SOCKET"))
        {
           out.println(CodecUtils.EncodeBytes(outall));
        }
        else
        {
            if (protocol.equals("HTTPRAW"))
            {
               out.println("POST /test HTTP/1.1");
               out.println("Host: " + host);
               out.println("User-Agent: " + "xmlmom");
              if (protocol.equals("HTTPRAW"))
              {
                 out.println("Accept: */*");
                 String s = "XMOM="+CodecUtils.EncodeBytes(outall);
                 out.println("Content-Type: text/html");
                 out.println("Content-Length: " +
                                       new Integer(s.length()).toString());
                 out.println("");
                 out.print(s);
              }
            }
         }
         out.flush();
    }

        public static void ServerSendMsgSocketHttp(PrintWriter out, String protocol,
                                               String outall)
       {
           String s;
           if (protocol.equals("SOCKET"))
           {
              out.println(outall);
           }
           else
           if (protocol.equals("HTTPRAW"))
           {
               out.println("HTTP/1.1 200 OK");
               out.println("Connection: close");
               out.println("Server: XServer/1.0");
               s = "XMOM="+outall;
               out.println("Content-Type: text/html");
               out.println("Content-Length: " +new Integer(s.length()).toString());
               out.println("");
               out.print(s);
           }
           else
           if (protocol.equals("WBS"))
           {
               s = soapHead+outall+soapTail;
               out.println("HTTP/1.1 200 OK");
               out.println("Connection: close");
               out.println("Server: XServer/1.0");
               out.println("Content-Type: text/html");
               out.println("Content-Length: " +new Integer(s.length()).toString());
               out.println("");
               out.print(s);
           }
           out.flush();
       }

    public static byte[] ClientRcvMsgSocketHttp(int C_TIMEOUT,int C_SLEEP_READ,BufferedReader in) throws Exception
    {
        int cnt = 0;
        int len;
        String httpCmd;
        String headContent;
        String instr = null;
        int pos;
        byte inBytes[] = null;
        while (!isTimeout(C_TIMEOUT, C_SLEEP_READ, cnt))
        {
            instr = in.readLine();
            if (instr != null) break;
            cnt++;
        }
        if (instr == null)
        {
            in.close();
            throw new IOException();
        }
        if (instr.startsWith("HTTP"))
        {
            httpCmd = instr.toUpperCase();
            if (httpCmd.indexOf("200") < 0 || httpCmd.indexOf("OK") < 0)
            {
                in.close();
                throw new IOException();
            }
            len = 0;
            pos = 0;
            Vector HttpReadList = new Vector();
            while (instr.length() > 0)
            {
                while (!isTimeout(C_TIMEOUT, C_SLEEP_READ, cnt))
                {
                    instr = in.readLine();
                    if (instr != null) break;
                    cnt++;
                }
                if (instr == null)
                    break;
                if (instr.length() > 0)
                {
                    HttpReadList.add(instr);
                }
            }
            headContent = null;
            for (int i = 0; i < HttpReadList.size(); i++)
            {
                headContent = HttpReadList.get(i).toString().toUpperCase();
                if (headContent.startsWith("CONTENT-LENGTH"))
                {
                     pos = headContent.indexOf(":");
                     headContent = headContent.substring(pos + 1).trim();
                     len = new Integer(headContent).intValue();
                     break;
                }
            }
            if (len < 5)
            {
                in.close();
                throw new IOException();
            }
            if (len > 0)
            {
                char b[] = new char[Math.min(len, 8192)];
                StringBuilder body = new StringBuilder();
                int readlen = 0;
                int startpos = 0;
                while (!isTimeout(C_TIMEOUT, C_SLEEP_READ, cnt))
                {
                    readlen = in.read(b, 0, Math.min(b.length, len - startpos));
                    if (readlen < 0)
                    {
                        break;
                    }
                    body.append(b, 0, readlen);
                    startpos += readlen;
                    if (startpos == len)
                    {
                        break;
                    }
                }
                if (body.length() >= 5 && body.substring(0, 5).equals("XMOM="))
                {
                    inBytes = body.substring(5).getBytes();
                }
                b = null;
                body = null;
            }
        }
        else
        {
            inBytes = instr.getBytes();
        }
        if (isTimeout(C_TIMEOUT, C_SLEEP_READ, cnt))
        {
            in.close();
            throw new IOException();
        }
        return CodecUtils.DecodeBytes(inBytes);
    }

    private static boolean isTimeout(int timeout, int delay, int cnt)
    {
        if (timeout == 0) return false;
        return (cnt > timeout / delay);
    }


    public static String doCommandXML(String protocol, String inall) throws IOException
    {
        String oid, wait, content;
        byte outall[];
        xDataSet ds;
        xDataSet retds;
        boolean retOK;
        byte b[];
        byte retContent[];
        if (protocol.equals("HTTPRAW"))
        {
            inall = inall.substring(5);
        }
        else
        if (protocol.equals("WBS"))
        {
            ds = new xDataSet();
            ds.openByteDataSet(inall.getBytes());
            ds.openRecord("soapenv:Body");
            ds.openRecord("ns1:xWBS");
            inall = ds.readRecord("ns1:arg0");
            ds.closeRecord();
            ds.closeRecord();
            ds.closeDataSet();
            ds = null;
        }
        try
        {
            outall = "".getBytes();
            ds = new xDataSet();
            if (ds.openByteDataSet(CodecUtils.DecodeBytes(inall)) == -1)
            {
                ds.closeDataSet();
                ds = null;
                throw new IOException();
            }
            ds.openRecord("ACTION");
            ds.readRecord("COMMAND");
            oid = ds.readRecord("KEY");
            wait = ds.readRecord("WAIT");
            ds.closeRecord();
            ds.openRecord("BODY");
            content = ds.readRecord("CONTENT");
            ds.closeRecord();
            ds.closeDataSet();
            ds = null;

            retContent = null;
            retOK = true;
            retds = new xDataSet();
            retds.createNewDataSet(null);

            if (wait.equals("TRUE"))
            {
                try
                {
                    b = null;
                    if (CxmlmomReg.f_subCallBack == null)
                    {
                        b = CxmlmomReg.f_subCallBack2.OnReceive(oid,
                            content.getBytes());
                    }
                    else
                        b = CxmlmomReg.f_subCallBack.OnReceive(oid,
                            content.getBytes());
                    retContent = b;
                    retOK =  (b != null);
                }
                catch (Exception e)
                {
                    retContent = "ERROR".getBytes();
                    retOK = false;
                }
                if (retOK)
                {
                    retds.AppendRecord("RESULT");
                    retds.EditRecord("RETURN", "OK");
                    retds.EditRecord("ERRMSG", "OK");
                    retds.PostRecord();
                    retds.AppendRecord("BODY");
                    retds.EditRecord("CONTENT", new String(retContent));
                    retds.PostRecord();
                }
                else
                {
                    retds.AppendRecord("RESULT");
                    retds.EditRecord("RETURN", "ERROR");
                    retds.EditRecord("ERRMSG", new String(retContent));
                    retds.PostRecord();
                }
                outall = retds.toByteXML();
                retds.closeDataSet();
                retds = null;
                return CodecUtils.EncodeBytes(outall);
            }
            else
            {
                retds.AppendRecord("RESULT");
                retds.EditRecord("RETURN", "OK");
                retds.EditRecord("ERRMSG", "OK");
                retds.PostRecord();
                outall = retds.toByteXML();
                retds.closeDataSet();
                retds = null;

                //开一个线程来执行回调，并且直接返回，不管是否执行回调成功
                CSubscribeTaskThread td = new CSubscribeTaskThread();
                td.init(oid, content);
                td.start();
                return CodecUtils.EncodeBytes(outall);
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
