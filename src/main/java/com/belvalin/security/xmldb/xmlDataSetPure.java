/*
 * Wraps a DOM Document as a cursor-based data set: curElement is the element being read or built,
 * and vec holds a stack of elements indexed by curLevel. On the write side, createNewDataSet makes
 * an empty root, and each AppendRecord/EditRecord.../PostRecord group builds a child element that
 * is attached to its parent only when it is posted. On the read side, readXMLFile or
 * openByteDataSet parses input and puts the cursor at the root; openRecord and closeRecord then
 * move down and up, while readRecord, readAttr and fieldName query the current element.
 * Serializers turn the document back into a string, bytes, a file or an escaped string, and
 * failures mostly come back as -1, an empty string or null rather than exceptions.
 */
package com.belvalin.security.xmldb;

import com.belvalin.security.scmutils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class xmlDataSetPure
{
	/**
	 * The document being read or built; a null value means the set is closed, and most methods
	 * then return early.
	 */
	protected Document xmldoc = null;
	/**
	 * Cursor element: reads query its children and attributes, and writes append into it.
	 */
	protected Element curElement = null;
	/**
	 * Top index into vec: -1 means the stack is empty, and openers set it to 0 with the root
	 * pushed.
	 */
	protected int curLevel = 0;
	/**
	 * Raw Vector of Element: on the write side, slot curLevel holds curElement itself; on the read
	 * side it holds curElement's parent.
	 */
	protected java.util.Vector vec = null;
	public xmlDataSetPure()
	{
		vec = new java.util.Vector();
	}

    /**
     * 创建一个新的xml结构的内存数据集
     * @param TagName String 传递过来的标签名
     */
    public void createNewDataSet(String TagName)
    {
        // Dropping any previous document first means a parse failure below leaves the set closed.
        closeDataSet();
        if (TagName == null) TagName = "com.belvalin.security"; //如果输入空，默认为com.belvalin.security
        if (TagName.equals(""))	TagName = "com.belvalin.security";
        // Only the text before the first space is used for the closing tag, so "root a='1'" gives
        // the opening tag <root a='1'> with its attribute and the closing tag </root>.
        int k = TagName.indexOf(" ");
        String TagName2 = null;
        if (k < 0)
        {
            TagName2 = TagName;
        }
        else
        {
            TagName2 = TagName.substring(0, k);
        }
        String xmlcmd = "<?xml version='1.0' encoding='UTF-8'?>" +
                        "<" + TagName + ">" +
                        "</" + TagName2 + ">"; //创建xml命令
        StringReader reader = new StringReader(xmlcmd);
        InputSource input = new InputSource(reader);
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            xmldoc = db.parse(input);
            xmldoc.normalize();
            reader.close();
        }
        catch (Exception e)
        {
            return;
        }
        vec.clear();
        // The stack starts empty with no cursor, so AppendRecord must come before EditRecord,
        // which needs curElement.
        curLevel = -1;
        curElement = null;
    }

	/**
	 * 从xml文件中读取数据。此方法也可以用来解析xml。
	 * @param filename String 文件名
	 * @return int
	 */
	public int readXMLFile(String filename)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 不解析外部实体，防止XXE
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			xmldoc = db.parse(filename);
			xmldoc.normalize();
			vec.clear();
			curLevel = 0;
			curElement = xmldoc.getDocumentElement();
			vec.add(curElement);
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
			return -1;
		}
	}

   /**
    * 增加数据内容
    * 新增加的数据内容，传递过来的标签名。
    * @param node String
    */
   public void AppendRecord(String node)
   {
       if (xmldoc == null)    return;
       // The element is created but not yet in the tree, and PostRecord attaches it; each
       // AppendRecord therefore needs a matching PostRecord.
       Element f = null;
       f = xmldoc.createElement(node);
       curLevel++;
       curElement = f;
       vec.add(curElement);
   }

   /**
    * Adds a leaf child with the given text under curElement and returns it; a null text becomes an
    * empty text node.
    */
   public Element EditRecord(String node, String text)
   {
       if (xmldoc == null)    return null;
       if (text == null)      text = "";
       // readRecord(String) applies the same replacement, so a name written here can be read back
       // by the same name.
       node = StringUtils.replaceAll(node, " ", "_");
       Element f = xmldoc.createElement(node);
       Text  n = null;

       n = xmldoc.createTextNode(text);
       f.appendChild(n);
       curElement.appendChild(f);
       return f;
   }

   /**
    * Pops the record being built and appends it to its parent. Trace: after
    * createNewDataSet("root"), AppendRecord("a") and AppendRecord("b"), vec is [a,b] and the level
    * is 1; PostRecord puts b under a with the level at 0; a second PostRecord puts a under root
    * with the level at -1, and the cursor is on root.
    */
   public void PostRecord()
   {
       Element f = null;
       if (xmldoc == null)    return;

       curLevel--;
       vec.remove(curLevel + 1);
       // Level -1 means the popped record was top-level, so its parent is the document root, which
       // is never stored in vec.
       if (curLevel == -1)
       {
          f = xmldoc.getDocumentElement();
       }
       else
       {
          f = (Element) vec.get(curLevel);
       }
       f.appendChild(curElement);
       curElement = f;
   }



   /*-----------------------------<<Read XML Begins>>------------------------------*/
   public int openByteDataSet(byte[] buf)
   {
       // Unlike readXMLFile, the old set is closed before parsing, so a parse error leaves nothing
       // open.
       closeDataSet();
       ByteArrayInputStream reader = new ByteArrayInputStream(buf);
       InputSource input = new InputSource(reader);
       try
       {
           DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
           // 不解析外部实体，防止XXE
           dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
           dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           DocumentBuilder db = dbf.newDocumentBuilder();
           xmldoc = db.parse(input);
           xmldoc.normalize();
           vec.clear();
           curLevel = 0;
           curElement = xmldoc.getDocumentElement();
           vec.add(curElement);
           reader.close();
           return 0;
       }
       catch(Exception e)
       {
           System.out.println("XML Parser Error : " + e.getMessage());
           // Dumps the whole input buffer, decoded with the platform charset, to help locate the
           // parse error.
           System.out.println("XML Parser Error Content : " + new String(buf));
           e.printStackTrace();
           return -1;
       }
   }


    public void closeDataSet()
    {
        if (xmldoc == null) return;
        vec.clear();
        curLevel = -1;
        curElement = null;
        xmldoc = null;
    }

    public int recordCount()
    {
        if (xmldoc == null) return -1;
        // Counts every child node, including whitespace text nodes between elements, not only
        // child elements.
        return curElement.getChildNodes().getLength();
    }

    public int attrCount()
    {
        if (xmldoc == null) return -1;
        return curElement.getAttributes().getLength();
    }

    public int openRecord(int idx)
    {
        if (xmldoc == null) return -1;
        try
        {
           // An index that points at a text node fails the cast and returns -1; an index out of
           // range gives null and also returns -1.
           Element f = (Element) curElement.getChildNodes().item(idx);
           if (f == null) return -1;
           // The parent is pushed so closeRecord can restore it. From the root after opening, vec
           // is [root,root] at level 1, and curElement is the child.
           vec.add(curElement);
           curLevel++;
           curElement = f;
           return 0;
        }
        catch (Exception e)
        {
           return -1;
        }
    }

    /**
     * Opens the first child whose node name equals tagName, scanning by index with fieldName.
     */
    public int openRecord(String tagName)
    {
        if (xmldoc == null) return -1;
        for (int i = 0; i < fieldCount(); i ++)
        {
            if (fieldName(i).equals(tagName))
            {
                openRecord(i);
                return 0;
            }
        }
        return -1;
    }

    public void closeRecord()
    {
        if (xmldoc == null) return;
        // At -1 the stack is empty. Closing at level 0 after opening leaves the cursor on the root
        // at level -1, and later calls do nothing.
        if (curLevel == -1)
        {
            return;
        }
        curElement = (Element) vec.get(curLevel);
        vec.remove(curLevel);
        curLevel--;
    }

    public String readRecord(String fieldname)
    {
        if (xmldoc == null) return "";
        fieldname = StringUtils.replaceAll(fieldname, " ", "_");
        try
        {
            // getElementsByTagName searches all descendants in document order, not just direct
            // children. A missing match or a child with no content throws, and the catch returns
            // an empty string; an element-only first child yields null, which also returns an
            // empty string.
            String s = curElement.getElementsByTagName(fieldname).item(0).getFirstChild().getNodeValue();
            if (s == null) return "";
            if (s.length() == 0)    return "";
            return s;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String readRecord(int fieldidx)
    {
        if (xmldoc == null) return "";
        try
        {
            // Takes the text of the first child of the direct child at fieldidx, whether or not
            // that child is an element.
            String s = curElement.getChildNodes().item(fieldidx).getFirstChild().getNodeValue();
            if (s == null) return "";
            if (s.length() == 0) return "";
            return s;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String readAttr(String attrname)
    {
        if (xmldoc == null) return "";
        try
        {
            // DOM getAttribute gives an empty string for an absent attribute, so a missing
            // attribute and an empty one look the same.
            return curElement.getAttribute(attrname);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public int writeAttr(String attrname, String attrval)
    {
        if (xmldoc == null) return -1;
        try
        {
            curElement.setAttribute(attrname, attrval);
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public String readAttr(int attridx)
    {
        if (xmldoc == null) return "";
        try
        {
            // An Attr node's first child is its Text node, so this returns the attribute value.
            return curElement.getAttributes().item(attridx).getFirstChild().getNodeValue();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String fieldName(int fieldidx)
    {
        if (xmldoc == null) return "";
        try
        {
            return curElement.getChildNodes().item(fieldidx).getNodeName();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public String attrName(int attridx)
    {
        if (xmldoc == null) return "";
        try
        {
            return curElement.getAttributes().item(attridx).getNodeName();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public int fieldCount()
    {
        return recordCount();
    }
    public Document getDocument()
    {
        return xmldoc;
    }

  public String toXML()
    {
        return toXML(xmldoc);
    }


    public byte[] toByteXML()
    {
        return toByteXML(xmldoc);
    }

    /**
     * Serializes with a default Transformer and no output properties set; a null document or a
     * failure gives an empty array.
     */
    public byte[] toByteXML(Document doc)
    {
        ByteArrayOutputStream br = null;
        byte b[] = null;
        if (doc == null) return "".getBytes();
        try
        {
            br = new ByteArrayOutputStream();
            doc.normalize();
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(br);
            transformer.transform(source, result);
            b = br.toByteArray();
            br.close();
            return b;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Exception ee)
                {
                }
            }

            return "".getBytes();
        }
    }

    public String toXML(Document doc)
    {
        StringWriter br = null;
        String r = "";
        if (doc == null) return "";
        try
        {
            br = new StringWriter();
            doc.normalize();
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(br);
            transformer.transform(source, result);
            r = br.toString();
            br.close();
            return r;
        }
        catch (Exception e)
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Exception ee)
                {
                }
            }

            return "";
        }
    }

    public String getRootTag(Document doc)
    {
        if (doc == null) return "";
        return doc.getDocumentElement().getNodeName();
    }


    /**
     * Returns the serialized content between the first "<tag>" and the last "</tag>". For root
     * data with child <a>1</a>, the output "<?xml ...?><data><a>1</a></data>" yields "<a>1</a>".
     */
    public String getPureXML(Document doc)
    {
        String s, tag;
        int pos1, pos2;
        if (doc == null) return "";

        // A root with no child nodes gives an empty string without serializing.
        if (doc.getDocumentElement().getChildNodes().getLength() <= 0) return "";
        tag = getRootTag(doc);
        s = toXML(doc);
        String sTag = "<" + tag + ">";
        String sTag2 = "</" + tag + ">";
        pos1 = s.indexOf(sTag);
        pos2 = s.lastIndexOf(sTag2);
        // A root written with attributes serializes as "<data x=...>", which does not match
        // "<data>", so the result is an empty string.
        if (pos1 < 0) return "";
        if (pos2 < 0) return "";
        s = s.substring(pos1 + sTag.length(), pos2);
        return s;
    }

    /**
     * 写xml文件。
     * @param filename String 写入的文件名
     * @return int
     */
    public int toFile(String filename)
    {
        if (xmldoc == null) return -1;
        try
        {
            xmldoc.normalize();
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(xmldoc);
            StreamResult result = new StreamResult(new File(filename));
            transformer.transform(source, result);
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

  /**
    * 将XML内容转换成内部包含xml的XML内容
    * @return String
    */
    public String toXMLMOM()
    {
        // & is escaped before <, because the reverse order would turn each new &lt; into &amp;lt;.
        // For example, "<a>&</a>" becomes "&lt;a>&amp;&lt;/a>".
        return StringUtils.replaceAll(StringUtils.replaceAll(toXML(), "&", "&amp;"), "<", "&lt;");
    }
}
