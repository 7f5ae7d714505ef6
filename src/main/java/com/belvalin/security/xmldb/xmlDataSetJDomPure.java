/*
 * Provides the same cursor-driven record builder and reader over one JDOM document, but string
 * fields are stored and read back as plain element text instead of being encoded. Characters such
 * as < and & therefore rely on XMLOutputter's escaping when written. Byte fields still go into
 * CDATA as MIME Base64. Field names map spaces to underscores with String.replaceAll. Parsing
 * turns off external entities and external DTD loading, and the tree can be written out as a
 * string, bytes or a file.
 */
package com.belvalin.security.xmldb;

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


public class xmlDataSetJDomPure {
	/**
	 * The open tree; while it is null, most methods return -1, "" or null.
	 */
	protected Document xmldoc = null;
	/**
	 * Cursor for all appends, reads and counts. Each step down needs a matching step up to get
	 * back to the root.
	 */
	protected Element curElement = null;
	
	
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
		// Both null and "" become a root named xmldoc.
		if(TagName.equals("")) TagName="xmldoc";
		
		//创建一个新的数据集,编码为UTF-8
		String xmlcmd = "<?xml version='1.0' encoding='UTF-8'?><"+TagName+"></"+TagName+">";
		StringReader reader = new StringReader(xmlcmd);
		SAXBuilder builder = new SAXBuilder();
		try
		{
			// The tag goes into the markup unescaped and must be a legal element name. A parse
			// exception is dropped here.
			xmldoc = builder.build(reader);
		}
		catch(Exception e)
		{
		}
		
		// Starting at the root, the first AppendRecord adds a top-level record.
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
			// Also stops the parser from loading an external DTD that a DOCTYPE names.
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmldoc = builder.build(filename);
			// There is no closeDataSet beforehand, so a failed read keeps the previous document
			// and cursor.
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
		// Spaces in node are not mapped to underscores here, and JDOM rejects such names.
		Element f = new Element(node);
		curElement.addContent(f);
		// Steps into the new element; PostRecord steps back out.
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
		node = node.replaceAll(" ","_");
		
		// Example: EditRecord("first name","a<b") adds <first_name>a&lt;b</first_name> on output,
		// and readRecord returns "a<b" again. The cursor does not move.
		Element f = new Element(node)
		.addContent(text);
		curElement.addContent(f);
	}
	
	public void EditRecord_CData(String node,byte[] text)
	{
		if(xmldoc==null) return;
		// Null data adds nothing, while a null string in EditRecord adds an empty field.
		if(text==null) return;
		
		//节点中的空格替换成_
		node = node.replaceAll(" ","_");
		
		// MIME Base64 lines break every 76 characters, and the MIME decoder in readRecord_CData
		// skips those breaks.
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
		// Called at the root, this leaves the cursor null.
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
		// This is outside the try, so a null buffer throws rather than returning -1.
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
		// Counts element children only; -1 marks no document and 0 an empty element.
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
			// Out-of-range indexes are caught, and the cursor stays put.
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
		// Finds the first child with this exact name; unlike readRecord, spaces are not mapped.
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
		
		// replaceAll takes a regex, but a single space matches only itself.
		fieldname = fieldname.replaceAll(" ","_");
		try{
			String s = curElement.getChildText(fieldname);
			// Text is returned untrimmed; a missing child and an empty one both give "".
			if(s!=null)	return s;
			return "";
		}catch(Exception e){
			return "";
		}
		
	}
	
	public byte[] readRecord_CData(String fieldname)
	{
		if(xmldoc==null) return null;
		
		byte[] b=null;
		fieldname = fieldname.replaceAll(" ","_");
		try{
		    // A missing child throws a NullPointerException, which is caught as null. Only the
		    // first CDATA node is decoded, so a plain-text field also gives null.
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
			// getText joins Text and CDATA children, so on a CDATA field this returns its Base64
			// text, not the bytes.
			String s = f.getText();
			if(s!=null)	return s;
			return "";
		}catch(Exception e){
			return "";
		}
	}
	

	public String readAttr(String attrname)
	{
		if(xmldoc==null) return "";
		try{
			// A missing attribute comes back as null rather than "".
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
		
		// Returns the live tree, so changes made through it show up at the cursor.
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
		// An empty array stands for no document.
		if(doc==null) return "".getBytes();
		try
		{
			br = new ByteArrayOutputStream();
			XMLOutputter outputter = new XMLOutputter();
			// The default format writes UTF-8 bytes preceded by the XML declaration.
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
		// An empty root would print as a self-closing tag that the start-tag search cannot find.
		if(doc.getRootElement().getChildren().size()<=0)
			return "";
		String tag = getRootTag(doc);
		String s = toXML(doc);
		String sTag = "<"+tag+">";
		String sTag2 = "</"+tag+">";
		// Example: "<root><a>x</a></root>" yields "<a>x</a>"; a root with attributes is not
		// matched and gives "".
		int pos1 = s.indexOf(sTag);
		// Searching from the end keeps a nested element with the root's name inside the slice.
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
			// Creates or truncates the file, and the finally block closes it even if output fails.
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
