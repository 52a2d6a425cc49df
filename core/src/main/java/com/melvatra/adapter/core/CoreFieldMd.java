/*
 * Holds the metadata for one field, read once from an XML element: its name, data type, reference
 * and required flags, array dimension and default value. A static table built when the class loads
 * maps basic type names to Java classes. The predicates use that table to sort the type into
 * primitive, "xml" or record, where record means anything else. Every accessor logs through the
 * logger given to the constructor. Custom serialization writes the element as an XML string after
 * the default fields and parses it back on read, because the element field is transient.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CoreFieldMd implements CoreMdItem {
   /**
    * Parallel to rgJavaDt: index i here pairs with index i there, so a new type must be added to
    * both arrays at the same position, or the static block pairs names with the wrong classes.
    */
   static final String[] rgBasicDt = {        "binary",  "boolean", "byte", "date", "double", "float", "int",     "long", "decimal",    "short", "string", "time", "timestamp" };
   /**
    * "[B" is the JVM name of byte[], so "binary" maps to a byte array class.
    */
   static final String[] rgJavaDt = { "[B", "java.lang.Boolean", "java.lang.Byte", "java.sql.Date", "java.lang.Double", "java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.math.BigDecimal", "java.lang.Short", "java.lang.String", "java.sql.Time", "java.sql.Timestamp" };
   /**
    * Key is a basic type name such as "int", value is the resolved Class; filled only by the
    * static block below.
    */
   static HashMap mapToJavaDt = new HashMap(rgBasicDt.length);
   
   static 
   {
      for (int i = 0; i < rgBasicDt.length; i++)
      {
         Class cls = AcpHelpers.ClassForName(rgJavaDt[i]);
         mapToJavaDt.put(rgBasicDt[i], cls);
      }
   }
   
    private static final long notInUseSerialVersionUID = -7088905985746469642L;
    private String m_name; 
    private String m_dt;
    private String m_default = null;
    private boolean m_bReference = false;
    private boolean m_bRequired = false;
    private Integer m_arrayDim = null;  // null means not array
    private GregorianCalendar m_ts;   
    /**
     * Not written by default serialization; writeObject and readObject carry it as XML text
     * instead.
     */
    private transient Element m_dom;
    private CoreLogger m_attuLogger = null;
   
    protected CoreFieldMd(Element dom, CoreLogger logger) throws ResourceAdapterInternalException
    {
        // name is the only attribute read with the third argument true; every other attribute here
        // passes false.
        m_name = AcpHelpers.ExtractAttr(dom, "name", true);
        m_dt = AcpHelpers.ExtractAttr(dom, "type", false);
        // With no type attribute the name doubles as the type, e.g. name="int" with no type gives
        // a data type of "int", so isPrimitiveDt returns true.
        if (m_dt == null)
           m_dt = m_name;
        // A null result leaves the flag at its default of false; the same holds for required
        // below.
        Boolean b = AcpHelpers.ExtractAttrBool(dom, "reference", false);
        if (b != null)
           m_bReference = b.booleanValue();
        b = AcpHelpers.ExtractAttrBool(dom, "required", false);
        if (b != null)
           m_bRequired = b.booleanValue();
        String sArrayDim = AcpHelpers.ExtractAttr(dom, "array", false);
        if (sArrayDim != null)
        {
           // array="*" is stored as -1, any other value is read again as an int, and an absent
           // attribute leaves null; e.g. array="3" gives 3.
           if (sArrayDim.compareTo("*") == 0)
              m_arrayDim = new Integer(-1);
           else
              m_arrayDim = AcpHelpers.ExtractAttrInt(dom, "array", false);
        }
        m_default = AcpHelpers.ExtractAttr(dom, "default", false);
        m_dom = dom;
        // Records the moment of construction, since a new GregorianCalendar holds the current
        // time.
        m_ts = new GregorianCalendar();
        m_attuLogger = logger;
    }
  
    // Member data methods
    public String getDefault()
    {
       String sMtdName = "getDefault()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Default = " + m_default);
       return m_default;
    } 
    public String getDataType()
    {
       String sMtdName = "getDataType()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. DataType = " + m_dt);
       return m_dt;
    }   

    public boolean isPrimitiveDt()
    {
       String sMtdName = "isPrimitiveDt()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       // True only for the basic names in rgBasicDt, e.g. "decimal" gives true and "xml" gives
       // false.
       boolean result = mapToJavaDt.containsKey(m_dt);
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. isPrimitivedt = " + result);
       return result;
    }

    public Class getJavaDt()
    {
       String sMtdName = "getJavaDt()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       // Returns null for any type that is not a basic name, such as "xml" or a record name.
       Class javaType = (Class) mapToJavaDt.get(m_dt);
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
       return javaType;
    }
    
   public boolean isRecordDt() throws ResourceException
   {
      String sMtdName = "isRecordDt()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      boolean result = false;
      // A record is whatever is neither basic nor "xml", e.g. a data type of "Customer" gives
      // true.
      if (!isPrimitiveDt() && (!isXmlDt()))
      {
         result = true;
      }
      m_attuLogger.logDebug(this, sMtdName + ": Exit. IsRecordDt = " + result);
      return result;
   }    
   
   public boolean isEnumDt() throws ResourceException
   {
      String sMtdName = "isEnumDt()";
      m_attuLogger.logDebug(this, sMtdName + ": Enter");
      // Always false; no data type is treated as an enum here.
      boolean result = false;
      m_attuLogger.logDebug(this, sMtdName + ": Exit. IsEnumDt =  " + result);
      return result;
   }       
           
    public boolean isXmlDt()
    {
       String sMtdName = "isXmlDt()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       boolean result = (m_dt.equals("xml"));
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. isXmldt = " + result);
       return result;
    }   
   
    public Integer getArrayDimension()
    {
       String sMtdName = "getArrayDimension()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. ArrayDim = " + m_arrayDim);
       return m_arrayDim;
    }   
    
    public boolean isArray()
    {
       String sMtdName = "isArray()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       // The -1 stored for "*" also counts as an array, as does any number, including 0.
       boolean result = m_arrayDim != null;
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
       return result;
    }   
    
    public boolean isReference()
    {
       String sMtdName = "isReference()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Reference = " + m_bReference);
       return m_bReference;
    }     
    
    public boolean isRequired()
    {
       String sMtdName = "isRequired()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Required = " + m_bRequired);
       return m_bRequired;
    }      
    
    public GregorianCalendar getTimestamp()
    {
       String sMtdName = "getTimestamp()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Timestamp = " + m_ts);
       return m_ts;
    }         
    
    public String getName()
    {
       String sMtdName = "getName()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Name = " + m_name);
       return m_name;
    }    
    
    public Element getDom()
    {
       String sMtdName = "getDom()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Dom = " + m_dom);
       return m_dom;    
    }
    
    public int getType()
    {
       String sMtdName = "getType()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       if (m_attuLogger.canLogDebug())
          m_attuLogger.logDebug(this, sMtdName + ": Exit. Type = 5");
       // Returns the fixed value 5 for every field.
       return 5;    
    }
    
    private void writeObject(java.io.ObjectOutputStream out) throws IOException 
    {
       String sMtdName = "writeObject()";
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       // Default fields go first and the XML string second; readObject must read them back in the
       // same order.
       out.defaultWriteObject();
       String domXml = null;
       if (m_dom != null)
       {
         CoreDOMWriter domWriter = new CoreDOMWriter(false);
         domXml = domWriter.toXMLString(m_dom);
       }
       // A null is written when there is no element, so the reader leaves m_dom null.
       out.writeObject(domXml);
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
    }    
 
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException, ResourceAdapterInternalException 
    {
       String sMtdName = "readObject()";
       //the logger is restored by the default read
       in.defaultReadObject();
       // Logging starts only after defaultReadObject, because until then m_attuLogger has not been
       // filled in and calling it would fail.
       m_attuLogger.logDebug(this, sMtdName + ": Enter");
       String domXml = (String) in.readObject();
       if (domXml != null)
       {
          InputSource inputSource = new InputSource(new StringReader(domXml));
          // The element is the root of a newly parsed document, not the element the field was
          // first built from.
          m_dom = AcpHelpers.parse(inputSource).getDocumentElement();
       }
       m_attuLogger.logDebug(this, sMtdName + ": Exit");
    }    
    
}
