/*
 * Keeps one JDOM document and a cursor element, and builds or reads nested records by moving that
 * cursor. To write, call createNewDataSet, then AppendRecord to step into a new child, EditRecord
 * or EditRecord_CData to add leaf fields under it, and PostRecord to step back up. To read, call
 * openByteDataSet or readXMLFile, then walk the same way with openRecord, readRecord and
 * closeRecord. String fields are stored encoded by CodecUtils.byteToBase64 and read back with
 * CodecUtils.base64ToByte; byte fields go into CDATA as MIME Base64. Most methods return -1, "" or
 * null rather than throwing when no document is open.
 */
package com.belvalin.security.xmldb;

import com.belvalin.security.scmutils.CodecUtils;
import com.belvalin.security.scmutils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;


public class xmlDataSetJDom {
	
	/**
	 * The open tree; null means no data set, and most methods test it before touching curElement.
	 */
	protected Document xmldoc = null;
	
	/**
	 * Cursor used by every append, read and count. Steps down (AppendRecord, openRecord) must be
	 * balanced by steps up (PostRecord, closeRecord) to get back to the root.
	 */
	protected Element curElement = null;
	
	public xmlDataSetJDom(){
		
	}
	
	/******************************
	 * 创建一个新数据集
	 * @param TagName
	 *****************************/
	public void createNewDataSet(String TagName)
	{
		//先关闭已打开的
		closeDataSet();
		
		//判断一下TagName是否为空
		if(TagName==null) TagName="xmldoc";
		// Null and empty both fall back to a root named xmldoc.
		if(TagName.equals("")) TagName="xmldoc";
		
		//创建一个新的数据集,编码为UTF-8
		String xmlcmd = "<?xml version='1.0' encoding='UTF-8'?><"+TagName+"></"+TagName+">";
		StringReader reader = new StringReader(xmlcmd);
		SAXBuilder builder = new SAXBuilder();
		try
		{
			// The tag is spliced into the markup unescaped, so it must already be a legal XML
			// element name. Parse errors are discarded here.
			xmldoc = builder.build(reader);
		}
		catch(Exception e)
		{
		}
		
		// Starting the cursor at the root makes the first AppendRecord create a top-level record.
		curElement = xmldoc.getRootElement();
		
		reader.close();
		reader = null;
	}
	
	/******************************
	 * 从文件中读取XML数据
	 * @param filename
	 * @return
	 *****************************/
	public int readXMLFile(String filename)
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			//不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also keeps the parser from fetching an external DTD named in a DOCTYPE.
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// SAXBuilder.build(String) treats the argument as a system ID, so either a URI or a
			// file path works.
			xmldoc = builder.build(filename);
			// Unlike openByteDataSet, nothing is closed first. If parsing fails, the previous
			// document and cursor stay open.
			curElement = xmldoc.getRootElement();
			return 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
			return -1;
		}
	}
	
	/******************************
	 * 新增节点
	 * @param node
	 *****************************/
	public void AppendRecord(String node)
	{
		if(xmldoc==null) return;
		// The name is used as given, without EditRecord's space-to-underscore mapping, and JDOM
		// rejects element names that contain spaces.
		Element f = new Element(node);
		curElement.addContent(f);
		// The cursor moves into the new element so the following EditRecord calls fill it.
		// PostRecord must follow to return to the parent.
		curElement = f;
	}
	
	/******************************
	 * 更新节点的数据
	 * @param node
	 * @param text
	 *****************************/
	public void EditRecord(String node,String text)
	{
		if(xmldoc==null) return;
		if(text==null) text="";
		
		//节点中的空格替换成_
		node = StringUtils.replaceAll(node," ","_");
		
		// String.getBytes() uses the platform default charset, and readRecord rebuilds the string
		// with the same default. Each call adds a new element, so repeating a name gives siblings,
		// and readRecord(String) finds only the first.
		Element f = new Element(node)
		.addContent(CodecUtils.byteToBase64(text.getBytes()));
		curElement.addContent(f);
	}
	public void EditRecord_CData(String node,byte[] text)
	{
		if(xmldoc==null) return;
		// Null data adds no element, whereas a null string in EditRecord adds an empty field.
		if(text==null) return;
		
		//节点中的空格替换成_
		node = StringUtils.replaceAll(node," ","_");
		
		// The MIME encoder breaks lines every 76 characters; for example, 100 bytes become 136
		// characters split after 76. The MIME decoder in readRecord_CData skips those breaks.
		Element f = new Element(node)
		.addContent(new CDATA(Base64.getMimeEncoder().encodeToString(text)));
		curElement.addContent(f);
	}

	/******************************
	 * 一个节点完成, 返回上级节点
	 *****************************/
	public void PostRecord()
	{
		if(xmldoc==null) return;
		// At the root, getParentElement returns null and the cursor becomes null.
		curElement = curElement.getParentElement();
	}
	
	/******************************
	 * 返回一个字节流里的XML文档对象,成功0,失败-1
	 * @param buf
	 * @return
	 *****************************/
	public int openByteDataSet(byte[] buf)
	{
		// Closing first means a failed parse leaves no document open.
		closeDataSet();
		int ret = 0;		//操作成功
		// This is created outside the try, so a null buffer throws here instead of returning -1.
		ByteArrayInputStream reader = new ByteArrayInputStream(buf);
		try
		{
			SAXBuilder builder = new SAXBuilder();
			//不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmldoc = builder.build(reader);
			curElement = xmldoc.getRootElement();
			
			reader.close();
			reader = null;
		}
		catch(Exception e)
		{
			System.out.println("XML Parser Error : "+e.getMessage());
			System.out.println("XML Parser Error Content : "+new String(buf));
			e.printStackTrace();
			ret = -1;		//操作失败
		}
		
		return ret;
	}

	/******************************
	 * 关闭XML文件
	 *****************************/
	public void closeDataSet()
	{
		if(xmldoc!=null){
			curElement = null;
			xmldoc = null;
		}
	}
	
	/******************************
	 * 返回当前节点下的子代节点数量
	 *****************************/
	public int recordCount()
	{
		if(xmldoc==null) return -1;
		// Counts element children only; text and CDATA are not counted. -1 tells "no document"
		// apart from 0.
		return curElement.getChildren().size();
	}
	
	/******************************
	 * 返回当前节点下的属性数量
	 *****************************/
	public int attrCount()
	{
		if(xmldoc==null) return -1;
		return curElement.getAttributes().size();
	}

	/******************************
	 * 打开当前节点的第idx个子代节点
	 * idx=0,1,2,3,...
	 * 操作成功返回0,失败返回-1
	 * @param idx
	 * @return
	 *****************************/
	public int openRecord(int idx)
	{
		if(xmldoc==null) return -1;
		try{
			// An out-of-range index throws inside the try, and the cursor stays where it was.
			curElement = (Element)curElement.getChildren().get(idx);
			return 0;
		}catch(Exception e){
			return -1;
		}
			
	}
	
	/******************************
	 * 打开tagName对应的子代节点
	 * @param tagName
	 * @return
	 *****************************/
	public int openRecord(String tagName)
	{
		if(xmldoc==null) return -1;
		// Finds the first child with that name. Spaces are not mapped to underscores here.
		Element f = curElement.getChild(tagName);
		if(f==null) return -1;
		curElement = f;
		return 0;
	}
	
	/******************************
	 * 关闭当前的子代节点
	 *****************************/
	public void closeRecord()
	{
		if(xmldoc==null) return;
		curElement = curElement.getParentElement();
	}
	
	/******************************
	 * 读取名字为fieldname的子代节点数据
	 * @param fieldname
	 * @return
	 *****************************/
	public String readRecord(String fieldname)
	{
		if(xmldoc==null) return "";
		
		// Applies EditRecord's mapping, so "first name" finds <first_name>.
		fieldname = StringUtils.replaceAll(fieldname," ","_");
		try{
			// Null when no such child exists; with duplicate names, the first one is read.
			String s = curElement.getChildText(fieldname);
			if(s==null) return "";
			if(s.length()==0)	return "";
			// Any exception from decoding is caught, so "" covers missing, empty and undecodable
			// fields alike.
			return new String(CodecUtils.base64ToByte(s));
		}catch(Exception e){
			return "";
		}
		
	}
	public byte[] readRecord_CData(String fieldname)
	{
		if(xmldoc==null) return null;
		
		byte[] b=null;
		fieldname = StringUtils.replaceAll(fieldname," ","_");
		try{
		    // A missing child makes getChild return null, and the resulting NullPointerException
		    // is caught as null. Only the first CDATA node is decoded, so a field written by
		    // EditRecord also yields null.
		    List list = curElement.getChild(fieldname).getContent();
		    for (Iterator itr = list.iterator(); itr.hasNext();)
		    {
		      Object o = itr.next();
		      if (o instanceof CDATA)
		      {
		        CDATA cdata = (CDATA) o;
		        b = Base64.getMimeDecoder().decode(cdata.getText());
				return b;
		      }
		    }
		}
		catch(Exception e)
		{
			return null;
		}
		return b;
	}	
	
	
	/******************************
	 * 读取当前第fieldidx个节点的数据,idx=0,1,2,3,...
	 * @param fieldidx
	 * @return
	 *****************************/
	public String readRecord(int fieldidx)
	{
		if(xmldoc==null) return "";
		try{
			Element f = (Element)curElement.getChildren().get(fieldidx);
			String s = f.getText();
			if(s==null) return "";
			if(s.length()==0)	return "";
			return new String(CodecUtils.base64ToByte(s));
		}catch(Exception e){
			return "";
		}
	}
	

	public String readAttr(String attrname)
	{
		if(xmldoc==null) return "";
		try{
			// For an absent attribute, getAttributeValue returns null, not "".
			return curElement.getAttributeValue(attrname);
		}catch(Exception e){
			return "";
		}
	}

	/******************************
	 * 读取当前第attridx个属性的数据,idx=0,1,2,3,...
	 * @param attridx
	 * @return
	 *****************************/
	public String readAttr(int attridx)
	{
		if(xmldoc==null) return "";
		try{
			Attribute f = (Attribute)curElement.getAttributes().get(attridx);
			return f.getValue();
		}catch(Exception e){
			return "";
		}
	}
	
	/******************************
	 * 取得当前子代节点的第fieldidx个子节点的名称,idx=0,1,2,3,...
	 * @param fieldidx
	 * @return
	 *****************************/
	public String fieldName(int fieldidx)
	{
		if(xmldoc==null) return "";
		try{
			Element f = (Element)curElement.getChildren().get(fieldidx);
			return f.getName();
		}catch(Exception e){
			return "";
		}
	}
	
	/******************************
	 * 取得当前子代节点的第attridx个属性名称,idx=0,1,2,3,...
	 * @param attridx
	 * @return
	 *****************************/
	public String attrName(int attridx)
	{
		if(xmldoc==null) return "";
		try{
			Attribute f = (Attribute)curElement.getAttributes().get(attridx);
			return f.getName();
		}catch(Exception e){
			return "";
		}
	}
	
	/******************************
	 * 取当前子代节点下的子节点的数目
	 *****************************/
	public int fieldCount()
	{
		return recordCount();
	}
	
	public Document getDocument( )
	{
		
		// Returns the live tree, so edits made through it are seen by the cursor methods.
		return this.xmldoc;
	}
	
	public String toXML()
	{
		return toXML(xmldoc);
	}
	public byte[] toByteXML()
	{
		return toByteXML(xmldoc);
	}
	/**********************************
	 * 将XML转换成bytes
	 * @return
	 **********************************/
	public byte[] toByteXML(Document doc)
	{
		ByteArrayOutputStream br=null;
		if(doc==null) return "".getBytes();
		try
		{
			br = new ByteArrayOutputStream();
			XMLOutputter outputter = new XMLOutputter();
			// With the default XMLOutputter format, the bytes are UTF-8 and start with the XML
			// declaration.
			outputter.output(doc,br);
			byte[] b = br.toByteArray();
			br.close();
			return b;
		}catch(Exception e){
			e.printStackTrace();
			if(br!=null)
				try {
					br.close();
				} catch (Exception ee) {}
			return "".getBytes();
		}
	}
	/**********************************
	 * 将XML转换成字符串
	 * @return
	 **********************************/
	public String toXML(Document doc)
	{
		StringWriter br=null;
		if(doc==null) return "";
		try
		{
			br = new StringWriter();
			XMLOutputter outputter = new XMLOutputter();
			outputter.output(doc,br);
			String r = br.toString();
			br.close();
			return r;
		}catch(Exception e){
			if(br!=null)
				try {
					br.close();
				} catch (Exception ee) {}
			return "";
		}
	}
	public String getRootTag(Document doc)
	{
		if(doc==null) return "";
		return doc.getRootElement().getName();
	}
	public String getPureXML(Document doc)
	{
		if(doc==null) return "";
		// An empty root would serialize as a self-closing tag, which the start-tag search below
		// cannot find.
		if(doc.getRootElement().getChildren().size()<=0)
			return "";
		String tag = getRootTag(doc);
		String s = toXML(doc);
		String sTag = "<"+tag+">";
		String sTag2 = "</"+tag+">";
		// Example: "<root><a>x</a></root>" after the declaration gives "<a>x</a>". A root with
		// attributes begins "<root id=", is not matched, and yields "".
		int pos1 = s.indexOf(sTag);
		// Searching from the end keeps a nested element named like the root inside the slice.
		int pos2 = s.lastIndexOf(sTag2);
		if(pos1<0) return "";
		if(pos2<0) return "";
		return s.substring(pos1+sTag.length(), pos2);
	}
	/**********************************
	 * 将XML写到文件
	 * @return
	 **********************************/
	public int toFile(String filename)
	{
		if(xmldoc==null) return -1;
		try
		{
			XMLOutputter outputter = new XMLOutputter();
			// Creates or truncates the file; the finally block closes it even when output fails.
			FileOutputStream writer = new FileOutputStream(filename);
			try {
				outputter.output(xmldoc, writer);
			} finally {
				writer.close();
			}
			return 0;
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
}
