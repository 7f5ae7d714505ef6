/*
 * Reads string settings from properties files and keeps them in a two-level in-memory cache, keyed
 * first by resolved file name and then by property name. getConfig answers from the cache when it
 * can; otherwise it loads the whole file, caches the one value asked for and returns it. setValue
 * and setValueObject change only the cache, while setValueObjectSave reloads the file, updates the
 * cache and rewrites the file. The suffix and prefix scans read the file directly and never touch
 * the cache.
 */
package com.belvalin.security.xmlmom;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class xbConfig{
   /** 文件名缺省 */
   public String Default_ConfigFileName="sysconf.dat";
   /**
    * Maps a resolved file name to an inner Hashtable of property name to value. Because Hashtable
    * rejects nulls, a null id or val given to setValueObject throws NullPointerException.
    */
   private Hashtable table=new Hashtable();
   
   public void setValue(String fn,String id,String val)
   {
     setValueObject(fn,id,val);
   }
   public String getValue(String fn,String id)
   {
     Object o=getValueOjbect(fn,id);
     if (o==null) return null;
     return o.toString();
   }   
   public Object getValueOjbect(String fn,String id)
   {
     // Resolving first means null, an empty string and the default name all share one cached
     // entry.
     fn=getConfigFilename(fn);
     
     Object f=table.get(fn);
     if (f==null) return null;
     Object o=((Hashtable)f).get(id);
     if (o==null) return null;
     return o;     

   }
   public void setValueObject(String fn,String id,Object val)
   {     
     fn=getConfigFilename(fn);
     
     Object f=table.get(fn);
     if (f==null){
       Hashtable x=new Hashtable();
       table.put(fn,x);
       f=x;
     }
     ((Hashtable)f).put(id,val);          
   }    
   public String getConfig(String prop_name)
   {
     return getConfig(null,prop_name);
   }
 public Integer getConfigInt(String prop_name)
  {
    // A missing property gives null; a non-numeric value makes the Integer constructor throw.
    String val=getConfig(null,prop_name);
    if (val==null) return null;
    return new Integer(val.trim());
  }
   /** 从属性文件得到默认值 */
public String getConfigDefault(String fn,String prop_name,String default_value)
{
   // Whitespace-only values fall back like missing ones: "  " trims to length 0 and default_value
   // is returned.
   String s=getConfig(fn,prop_name);
   if (s==null) return default_value;
   s=s.trim();
   if (s.length()==0) return default_value;
   return s;
}

 /** 得到文件的全名 */
public String getConfigFilename(String fn)
 {
   if (fn==null) return Default_ConfigFileName;
   if (fn.length()==0) return Default_ConfigFileName;
   return fn;
 }

   /**
   从属性文件得到属性值
   @param fn 属性文件名,如果是null或长度为0则用Default_ConfigFileName
   @param prop_name 属性名称
   @return 属性值
   */
  public String getConfig(String fn,String prop_name)
  {
      String val;
      Properties props;
      java.io.InputStream is=null;
      Object obj=null;

      // A cached value wins over the file, so edits made to the file after the first read are not
      // seen here.
      obj=getValueOjbect(fn,prop_name);
      if(obj!=null)
      {
        return obj.toString();
      }
      fn=getConfigFilename(fn);

   	  try {

         is = new FileInputStream (fn);
         props = new Properties ();
         props.load (is);
   	     is.close();
   	     is=null;
         // If the property is absent, getProperty returns null and trim throws; the catch turns
         // that into a null return. Only found values are cached, so a missing one rereads the
         // file on every call.
         val=props.getProperty(prop_name).trim();
   	     props=null;
   	     // Stored under the same resolved key that getValueOjbect computes, so the next call for
   	     // this property returns before opening the file.
   	     setValueObject(fn,prop_name,val);
   	     return val;
          }
          catch (Exception e) {
        	  // Any failure, an unreadable file included, reaches the caller only as null, with
        	  // the message on standard error.
        	  try { if (is!=null) is.close(); } catch (Exception e2) {}
        	  if (e.getMessage()!=null) System.err.println(e.getMessage());
        	  return null;
    }
  }

/** 得到以特定字符串为后缀的项目 */
 public void getConfigByExt(String fn,String ext,Vector keys,Vector values)
 {
   Properties props;
   java.io.InputStream is=null;
   String key=null;
   Enumeration e;

   // Emptied first, so if the file cannot be loaded the caller's vectors come back empty.
   keys.clear();
   values.clear();

   fn=getConfigFilename(fn);

   try {
        is = new FileInputStream (fn);
        props = new Properties ();
        props.load (is);
        is.close();
        is=null;

        e=props.propertyNames();
        while(e.hasMoreElements()){
          key=e.nextElement().toString();

          // Matching is case-sensitive and follows the enumeration order of the properties, not
          // the file order; keys.get(i) pairs with values.get(i).
          if(key.endsWith(ext))
          {
            keys.add(key);
            values.add(props.getProperty(key));
          }
        }
        props=null;
      }
      catch (Exception ex) {
        try { if (is!=null) is.close(); } catch (Exception e2) {}
        if (ex.getMessage()!=null) System.err.println(ex.getMessage());
      }
 }
 public void getConfigByExt(String ext,Vector keys,Vector values)
 {
   getConfigByExt(null,ext,keys,values);
 }

 /** 得到以特定字符串为前缀的项目 */
 public void getConfigByPrefix(String fn,String prefix,Vector keys,Vector values)
 {
   Properties props;
   java.io.InputStream is=null;
   String key=null;
   Enumeration e;

   keys.clear();
   values.clear();

   fn=getConfigFilename(fn);

   try {
        is = new FileInputStream (fn);
        props = new Properties ();
        props.load (is);
        is.close();
        is=null;

        e=props.propertyNames();
        while(e.hasMoreElements()){
          key=e.nextElement().toString();

          // An empty prefix matches every key.
          if(key.startsWith(prefix))
          {
            keys.add(key);
            values.add(props.getProperty(key));
          }
        }
        props=null;
      }
      catch (Exception ex) {
        try { if (is!=null) is.close(); } catch (Exception e2) {}
        if (ex.getMessage()!=null) System.err.println(ex.getMessage());
      }
 }
 public void getConfigByPrefix(String prefix,Vector keys,Vector values)
 {
   getConfigByPrefix(null,prefix,keys,values);
 }


 private void saveProperties(String fn,Properties props)
 {
       java.io.OutputStream os=null;
       try
       {
         os = new FileOutputStream (fn);
         // Every entry in props is written, so callers pass the fully loaded set to keep the
         // file's other entries.
         props.store (os, "");
         os.close();
         os=null;
         props=null;
       }
       catch (Exception e) {
        try { if (os!=null) os.close(); } catch (Exception e2) {}
        if (e.getMessage()!=null) System.err.println(e.getMessage());
       }
 }
 public void setValueSave(String fn,String id,String val)
 {
    setValueObjectSave(fn,id,val);
 }
 public void setValueObjectSave(String fn,String id,Object val)
 {
   Properties props=null;
   java.io.InputStream is=null;


   fn=getConfigFilename(fn);

   // If the file cannot be opened or loaded, the exception is caught before either the cache or
   // the file changes, so the new value is kept nowhere.
   try {
         is = new FileInputStream (fn);
         props = new Properties ();
         props.load (is);
   	     is.close();
   	     is=null;

         // The cache changes before the write, and saveProperties only logs its own errors, so
         // after a failed save the cache holds the new value while the file keeps the old one.
         setValueObject(fn,id,val);
         props.setProperty(id,val.toString());

        saveProperties(fn,props);
        props=null;
        }
          catch (Exception e) {
        	  try { if (is!=null) is.close(); } catch (Exception e2) {}
        	  if (e.getMessage()!=null) System.err.println(e.getMessage());
  	    }
 }

}
