package com.melvatra.adapter.core;

/**
 * CoreResourceMd an interface for resource metadata
 */
public interface CoreResourceMd extends CoreMdItem{
	//resource customization contains transaction levels options
	public final static int TRN_LEVEL_0 = 0;
	public final static int TRN_LEVEL_1 = 1;
	public final static int TRN_LEVEL_2 = 2;
	
	//Specifies authentication schemes supported by resource
	//password
	public final static int AUTH_MECH_PASSWORD = 0;
	//kerberos v5
	public final static int AUTH_MECH_KERBV5 = 1;
	//none
	public final static int AUTH_MECH_NONE = 2;
	
	public String getDescr();
	/**
	 * Returns a TRN_LEVEL_ value; plain ints mean nothing here enforces that range.
	 */
	public int getTransLevelSupp();
	/**
	 * Returns an AUTH_MECH_ value, which reuses 0 to 2 like the transaction levels.
	 */
	public int getAuthMech();	
	public int getMaxActiveCon();
	public String getAdapterOs();
	public String getAdapterType();
	public String getAdapterVendor();
	public String getAdapterVersion();	
}
