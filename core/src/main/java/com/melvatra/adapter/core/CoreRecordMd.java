package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpHelpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.GregorianCalendar;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class represents the record metadata and contains the record
 * DOM element and a set of field metadata objects.
 *
 */
public class CoreRecordMd implements CoreMdItem{
	
	//Stores the record name
	private String m_name;
	
	//Stores the last metadata timestamp
	private GregorianCalendar m_ts;	
	
    //stores the parsed XML element
    private transient Element m_dom;
	
	//array of CoreFieldMd objects stores a field metadata
	protected CoreFieldMd [] m_rgFieldsMd;

	/**
	 * Only setVariantRecord changes this, and only to true; nothing here clears it.
	 */
	private boolean m_bIsVariant = false;
	
	protected CoreLogger m_attuLogger = null;
	
	/**
	 * This name is not the serialVersionUID that Java serialization looks for, so the default UID
	 * computed from the class applies.
	 */
	private static final long notInUseSerialVersionUID = -2748312685103870608L;

	/**
	 * The name is read first, so if ExtractAttr throws, nothing is set. The timestamp is the
	 * creation time, and field metadata is built later, on first use.
	 */
	public CoreRecordMd(Element a_dom, CoreLogger a_attuLogger) throws ResourceAdapterInternalException{
		this.m_name = AcpHelpers.ExtractAttr(a_dom,"name",true);
		this.m_dom = a_dom;
		m_ts = new GregorianCalendar();
		this.m_rgFieldsMd = null;
		m_attuLogger = a_attuLogger;
	}
	
	/**
	 * Returns the record's metadata timestamp
	 * @return metadata timestamp
	 */	
	public GregorianCalendar getTimestamp(){
		m_attuLogger.logDebug(this,"getTimestamp(): Enter");
		if(m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,"getTimestamp(): Exit. Timestamp = "
					+ m_ts);
		}
		return m_ts;
	}
	
	/**
	 * Returns the record name
	 * @return record name
	 */		
	public String getName(){
		m_attuLogger.logDebug(this,"getName(): Enter");
		if(m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,"getName(): Exit. Name = "
					+ m_name);
		}
		return m_name;
	}
	
    /**
     * Returns the DOM object of the record
     * @return record dom object
     */		
    public Element getDom(){
	    m_attuLogger.logDebug(this,"getDom(): Enter");
	    if(m_attuLogger.canLogDebug()){
	      m_attuLogger.logDebug(this,"getDom(): Exit. Dom = "
					+ m_dom);
		}	    	
    	return m_dom;
    }

	/**
	 * Returns the type of the Item. A record Item type is 1.
	 * @return an Item type
	 */			
	public int getType(){
		m_attuLogger.logDebug(this,"getType(): Enter");
		if(m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,"getType(): Exit. Type = 1");
		}
		return 1;
	}
	
	/**
	 * Returns the number of fields the record contains
	 * @return fields number
	 */		
	public int getFieldsNumber(){
		m_attuLogger.logDebug(this,"getFieldsNumber(): Enter");
		// getElementsByTagName searches all descendants, not only direct children, so nested field
		// elements are counted too.
		int iFieldsNumber = m_dom.getElementsByTagName("field").getLength();
		if(m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,"getFieldsNumber(): Exit. FieldsNumber = "
					+ iFieldsNumber);
		}
		return iFieldsNumber;
	}
	
	/**
	 * Gets an array of CoreFieldMd objects representing all fields within the record.
	 * Each object is created from its field dom element. The array is built
	 * once and cached.
	 * @return record's field list
	 */
	public CoreFieldMd[] getFieldsMd()throws ResourceAdapterInternalException{
		m_attuLogger.logDebug(this,"getFieldsMd(): Enter");
		
		//the fields metadata were previously created
		if(m_rgFieldsMd!=null)
			return m_rgFieldsMd;
		
		// Cached after the first full build, so later changes to the DOM are not seen. This uses
		// the same descendant search as getFieldsNumber, so the array length matches that count.
		NodeList nlField = m_dom.getElementsByTagName("field");
		CoreFieldMd [] selectedFieldsMd = getEmptyFieldMdArray(nlField.getLength());
		for(int i=0;i<nlField.getLength();i++)
		{
			selectedFieldsMd[i] = getEmptyFieldMd((Element)nlField.item(i),m_attuLogger);			
		}
		m_attuLogger.logDebug(this,"getFieldsMd(): Exit");		
		// Stored only after every element is built. If getEmptyFieldMd throws, nothing is cached
		// and the next call rebuilds.
		m_rgFieldsMd = selectedFieldsMd;
		return selectedFieldsMd;
	}	

	/**
	 * Returns the array to hold the field metadata objects.
	 * This base implementation returns null.
	 * @return field metadata array
	 */		
	protected CoreFieldMd []  getEmptyFieldMdArray(int a_size)throws ResourceAdapterInternalException{
		// Subclasses can override this to return an array of a field metadata subtype. A size of 0
		// gives an empty array.
		m_attuLogger.logDebug(this,"getEmptyFieldMdArray(): Enter");
		m_attuLogger.logDebug(this,"getEmptyFieldMdArray(): Exit.");				
		return new CoreFieldMd[a_size];
	}
	
	/**
	 * The base version returns null, so each array slot stays null unless a subclass supplies the
	 * concrete field object.
	 */
	protected CoreFieldMd  getEmptyFieldMd(Element a_fieldDom,CoreLogger a_attuLogger)throws ResourceAdapterInternalException{
		m_attuLogger.logDebug(this,"getEmptyFieldMd(): Enter");
		m_attuLogger.logDebug(this,"getEmptyFieldMd(): Exit. FieldMd = null");				
		return null;
	}	
	
	/** Determines whether any field of the record has datatype XML.
	 * @return true if one of the fields have xml datatype
			    false otherwise
	 */  		
	public boolean hasXmlFields() throws ResourceAdapterInternalException{
		m_attuLogger.logDebug(this,"hasXmlFields(): Enter");
		CoreFieldMd [] selectedFields = getFieldsMd();
		for(int i=0;i<selectedFields.length;i++){
			// Stops at the first XML field.
			if(selectedFields[i].isXmlDt()){
				m_attuLogger.logDebug(this,"hasXmlFields(): Exit. HasXmlFields = true");							
				return true;
			}
		}
		m_attuLogger.logDebug(this,"hasXmlFields(): Exit. HasXmlFields = false");										
		return false;
	}
	
	/**
	 * Determines whether all the fields of the record have primitive
	 * data types, enum or xml.
	 * @return true if all fields have primitive
	 * 		   datatype, DtXML, DtEnum
	 *         false otherwise 
	 */
	public boolean areAllFieldsXml() throws ResourceException{
		// A record with no fields returns true.
		m_attuLogger.logDebug(this,"areAllFieldsXml(): Enter");
		CoreFieldMd [] selectedFields = getFieldsMd();
		for(int i=0;i<selectedFields.length;i++){
			if(!selectedFields[i].isPrimitiveDt() &&
			   !selectedFields[i].isEnumDt() &&
			   !selectedFields[i].isXmlDt()){
			    m_attuLogger.logDebug(this,"areAllFieldsXml(): Exit. return false");			   			
				return false;
			}
		}
		m_attuLogger.logDebug(this,"areAllFieldsXml(): Exit. return true");	
		return true;
	}

	public void setVariantRecord() {
		m_attuLogger.logDebug(this,"setVariantRecord(): Enter");
		m_attuLogger.logDebug(this,"setVariantRecord(): Exit");
		m_bIsVariant = true;			
	}

	public boolean isVariantRecord() {
		m_attuLogger.logDebug(this,"isVariantRecord(): Enter");
		if(m_attuLogger.canLogDebug()){
			m_attuLogger.logDebug(this,"isVariantRecord(): Exit. VariantRecord = "
					+ m_bIsVariant);
		}		
		return m_bIsVariant;
	}	
	/**
	 * m_dom is transient, so it is written as an XML string after the default fields. A null DOM
	 * is written as a null string. readObject must read in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
			m_attuLogger.logDebug(this,"writeObject(): Enter");
		    out.defaultWriteObject();
		    String xml=null;
		    if(this.m_dom!=null)
		    	xml = (new CoreDOMWriter(false)).toXMLString(this.m_dom);
		    out.writeObject(xml);			    			
		    m_attuLogger.logDebug(this,"writeObject(): Exit");					
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException,ResourceAdapterInternalException {
		    //the logger is restored by the default read
		    in.defaultReadObject();
			m_attuLogger.logDebug(this,"readObject(): Enter");				    
		    // A null string leaves m_dom null, matching what writeObject wrote.
		    String xml = (String)in.readObject();
		    if(xml!=null){
		    	Document doc = AcpHelpers.parse(new InputSource(new StringReader(xml)));
		    	m_dom = doc.getDocumentElement();
		    }
			m_attuLogger.logDebug(this,"readObject(): Exit");							    
		}	
}
