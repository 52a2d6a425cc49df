/*
 * Decodes a pingResponse element's attributes into adapter description fields that are exposed
 * through getters. The genre attribute carries a trailing transaction level after its last comma.
 * DecodeMyself splits that level off and breaks the rest into genreArray. toString reports the
 * fields after decoding.
 */
package com.melvatra.adapter.core.acp;

import javax.resource.spi.ResourceAdapterInternalException;

import org.w3c.dom.Element;

/* ACP pingResponse verb */
public class AcpVerbPingResponse extends AcpBase {
    private static final long notInUseSerialVersionUID = -4704470608601383744L;
    
	
	/**
	 * Every string starts empty and is overwritten by DecodeMyself, while genreArray stays null
	 * until decoding.
	 */
	private String adapterName = "";
	private String adapterDesc = "";
	private String adapterVersion = "";
	private String adapterType = "";
	private String operatingSystem = "";
	private String vendor = "";
	private String auxiliaryInfo = "";
	private String genre = "";
	private String transactionLevel = "";
	private String[] genreArray = null;
	private String productVersionLabel = "";
	
	public AcpVerbPingResponse() throws ResourceAdapterInternalException {
	}
		
	protected static String GetTagName() {
	    return "pingResponse";
	}
	
	public String getAdapterName() {
	    return adapterName;
    }    
	
	public String getAdapterDesc() {
	    return adapterDesc;
    }    
	
	public String getAdapterVersion() {
	    return adapterVersion;
    }    
	
	public String getAdapterType() {
	    return adapterType;
    }    
	
	public String getOperatingSystem() {
	    return operatingSystem;
    }    
	
	public String getVendor() {
	    return vendor;
    }    
	
	public String getAuxiliaryInfo() {
	    return auxiliaryInfo;
    }    
	
	public String getGenre() {
	    return genre;
    }
	
	public String getTransactionLevel() {
    	return transactionLevel;
    }
	
	public String[] getGenreArray() {
		return genreArray;
	}
	
	public String getProductVersionLabel() {
		return productVersionLabel;
	}
	
	protected void DecodeMyself(Element el)
		throws ResourceAdapterInternalException {
		    adapterName = AcpHelpers.ExtractAttr(el, "name", false);
		    adapterDesc = AcpHelpers.ExtractAttr(el, "description", false);
		    adapterVersion = AcpHelpers.ExtractAttr(el, "version", false);
		    adapterType = AcpHelpers.ExtractAttr(el, "type", false);
		    operatingSystem = AcpHelpers.ExtractAttr(el, "operatingSystem", false);
		    vendor = AcpHelpers.ExtractAttr(el, "vendor", false);
		    auxiliaryInfo = AcpHelpers.ExtractAttr(el, "auxiliaryInfo", false);			
		    productVersionLabel = AcpHelpers.ExtractAttr(el, "productVersionLabel", false);
		    
		    // Split genre and transaction level
		    genre = AcpHelpers.ExtractAttr(el, "genre", false);
		    // For example, with genre "a,b,2PC" the last comma is at index 3. The transaction
		    // level becomes "2PC", genre becomes "a,b", and genreArray becomes {"a","b"}.
		    int idx = genre.lastIndexOf(',');
		    // When there is no comma (-1), or the only comma is the first character (0), genre is
		    // left whole and transactionLevel keeps its previous value, "" after construction.
		    if (idx > 0) {
		    	transactionLevel = genre.substring(idx+1);
		    	genre = genre.substring(0, idx);
		    }
		    
		    // Splitting an empty genre gives a one-element array holding "", and "a" gives {"a"}.
		    genreArray = genre.split(",");		    
	}
	
	public String toString()
	{
		// The string leaves out transactionLevel, productVersionLabel and genreArray. It shows
		// genre after the level has been removed.
		return	"name = " + adapterName + ", " +
				"description = " + adapterDesc + ", " +
				"version = " + adapterVersion + ", " +
				"type = " + adapterType + ", " +
				"operatingSystem = " + operatingSystem + ", " +
				"vendor = " + vendor + ", " +
				"auxiliaryInfo = " + auxiliaryInfo + ", " +
				"genre = " + genre;								
	}
}
