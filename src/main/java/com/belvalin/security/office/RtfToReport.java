/*
 * Produces a report by handing the job to the external program set through setExecuteName.
 * doReport builds a job name from a timestamp and a random number. generate then writes a
 * definition file under the def path listing the template, the destination and key=value pairs,
 * runs the program with the job name as its only argument, and reads a log file under the log
 * path. The job succeeds only when the log holds exactly OK; otherwise the log text or exception
 * message is kept for getErrorMsg. setPath and setExecuteName must be called before doReport.
 */
package com.belvalin.security.office;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class RtfToReport
{
	private String defPath;
	private String logPath;
	private String exeName;
	private static final String format = "yyyyMMddhhmmss";
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	private Random rd = new Random(System.currentTimeMillis());
	private String errMsg = "";
	public RtfToReport()
	{
		
	}
	
	public void setPath(String defPath, String logPath)
	{
		this.defPath = defPath;
		this.logPath = logPath;
	}
	
	public void setExecuteName(String exeName)
	{
		this.exeName = exeName;
	}
	public String getErrorMsg()
	{
		return errMsg;
	}
	/**
	 * Returns true only on success and catches exceptions instead of throwing them; the def and
	 * log files are deleted whatever the outcome. Paths are joined by plain concatenation, so
	 * defPath and logPath must end with a separator.
	 */
	public boolean doReport(String templateName, String destName, Map values)
	{
		String dateString = dateFormat.format(new Date(System.currentTimeMillis()));
		String defName = new StringBuffer()
		                     .append(dateString)
												 .append((new Integer(rd.nextInt())).toString())
												 .append(".def").toString();
		String defFile = new StringBuffer()
		                     .append(defPath)
												 .append(defName).toString();
		String logFile = new StringBuffer()
		                     .append(logPath)
												 .append(defName)
												 .append(".log").toString();
		boolean ok = false;
		try
		{
			ok = generate(defName, defFile, logFile, templateName, destName, values);
		}
		catch(Exception e)
		{
			errMsg = e.getMessage();
		}
		File f = new File(defFile);
		f.delete();
		f = null;
		f = new File(logFile);
		f.delete();
		return ok;
	}
	private boolean generate(String defName,
	                         String defFile, 
													 String logFile, 
	                         String templateName, 
													 String destName, 
													 Map values)
	throws Exception
	{
		File f = new File(defFile);
		if(f.exists())
			f.delete();
		// Lines end with CRLF: the template name, the destination name, then one key=value line
		// per entry, and keys and values must be Strings.
		FileWriter fw = new FileWriter(f);
		try
		{
			fw.write(new StringBuffer().append(templateName).append("\r\n").toString());
			fw.write(new StringBuffer().append(destName).append("\r\n").toString());
			Iterator iter = values.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				String key = (String)entry.getKey();
				String val = (String)entry.getValue();
				fw.write(new StringBuffer().append(key).append("=").append(val).append("\r\n").toString());
			}
			fw.flush();
		}
		finally
		{
			fw.close();
		}
		fw = null;
		try
		{
			// Only the bare job name is passed, not the full def file path.
			Process p = Runtime.getRuntime().exec(new StringBuffer().append(exeName)
			                    .append(" ").append(defName).toString());
			p.waitFor();
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
		FileInputStream fin = new FileInputStream(logFile);
		// The buffer is sized by available(), and the whole content is compared with "OK" without
		// trimming, so it must match exactly.
		byte[] bytes = new byte[fin.available()];
		fin.read(bytes);
		fin.close();
		fin = null;
		boolean result = (new String(bytes)).equals("OK");
		if(!result) throw new Exception(new String(bytes));
		return result;
	}
	

	/**
	 * Sample run that prints OK or the stored error message.
	 */
	public static void main(String[] args)
	{
		RtfToReport rtf = new RtfToReport();
		rtf.setPath("E:/RichEditReplace/def/", "E:/RichEditReplace/log/");
		rtf.setExecuteName("E:/RichEditReplace/RepTools.exe");
		Hashtable values = new Hashtable();
		values.put("prodName", "示例科技集团");
		values.put("projNum", "SCIRD08016");
		values.put("name", "张三");
		boolean ok = rtf.doReport("test.rtf", "testx.rtf", values);
		if(!ok)
		  System.err.println(rtf.getErrorMsg());
		else 
			System.out.println("OK");
	}
}
