package com.melvatra.adapter;

import com.melvatra.adapter.core.acp.ErrorMessage;

import java.util.ResourceBundle;

/**
 * Static helpers that look up adapter messages by symbolic name; instances are not meant to be
 * created directly.
 */
public class AdapterErrorMessage extends ErrorMessage 
{

	
	/**
	 * Holds the ResourceBundle used to extract messages for use by this class.
	 */
	
	private static ResourceBundle Adapterbundle = null;
    /**
     * Base name of the adapter message bundle, also reported in the not-found text when a key is
     * missing.
     */
    private static final String ADAPTERERRORMSG = "com.melvatra.resources.AdapterMessagesText";

	
	
	/**
	 * A protected constructor, to prevent this class being instantiated directly.
	 */
	protected AdapterErrorMessage() 
	{
       super();		
	}
	
	
	/**
	 * Obtains an error message from the adapter resource bundle, using an
	 * Object array to pass parameters into the message text.
	 * 
	 * @param szName  The symbolic name of the error message
	 * 
	 * @param parameters  The parameters for the error message.
	 * 
	 * @return the error message including any inserted parameter values.
	 */
	protected static String getErrorMessage(
	                                    final String szName, 
	                                    final Object [] parameters ) 
	{
		String sRet;
		// Has the resource bundle for this class been loaded yet?
		if ( Adapterbundle == null )
		{
			// Loaded once, using currentLocale as it stands on the first call; later changes to
			// currentLocale do not reload it. ResourceBundle.getBundle throws
			// MissingResourceException if no bundle with this base name exists.
			Adapterbundle = ResourceBundle.getBundle( ADAPTERERRORMSG, currentLocale );			
		}
		
		// Attempt to obtain the required message.  If that's unsuccessful
		// we'll get a message that, in effect, says 'not available.'
		
		sRet = getErrorMessage( szName , Adapterbundle , parameters);
		
		// A null lookup result is replaced by a not-found text naming the bundle and key, so
		// callers get text instead of null.
		if (sRet == null) 
		{
		  sRet =
			getNotFoundMessage(ADAPTERERRORMSG, szName);
		}
		return sRet;
		
	}	/* protected static String getErrorMessage() */

	
	/**
	 * Returns an error message. 
	 * 
	 * @param szName  The symbolic name of the error message
	 * 
	 * @return the error message.
	 */
	public static String getErrorMessage(final String szName ) 
	{
	  // The cast selects the Object-array overload, so this passes no parameters rather than a
	  // single null parameter.
	  return getErrorMessage( szName , (Object [])(null));
	}	/* public static String getErrorMessage( String szpName ) */
	


	/**
	 * Returns an error message, making a single parameter value available.
	 * 
	 * @param szName  The symbolic name of the error message
	 * @param oParameter1 The parameter for the error message.
	 * 
	 * @return the error message including the inserted parameter value.
	 */

	public static String getErrorMessage(final String szName , final Object oParameter1 ) 
	{
		// A null oParameter1 still arrives as a one-element array holding null, not as a null
		// array.
		return getErrorMessage( szName , new Object[] { oParameter1 } );
	}	/*public static String getErrorMessage() */
    
    /**
	 * Returns an error message, making two parameter values available.
	 * 
	 * @param szName  The symbolic name of the error message
	 * @param oParameter1 The parameter for the error message.
	 * @param oParameter2 The parameter for the error message.
	 * 
	 * @return the error message including the inserted parameter value.
	 */

    public static String getErrorMessage(final String szName ,
                                         final Object oParameter1 , final Object oParameter2 ) 
{
// Parameters keep their argument order in the array, so oParameter1 fills the message's first
// placeholder.
return getErrorMessage( szName , new Object[] { oParameter1 , oParameter2 } );
}	/*public static String getErrorMessage() */
    
     /**
	 * Returns an error message, making three parameter values available.
	 * 
	 * @param szName  The symbolic name of the error message
	 * @param oParameter1 The parameter for the error message.
	 * @param oParameter2 The parameter for the error message.
	 * @param oParameter3 The parameter for the error message
	 * 
	 * @return the error message including the inserted parameter value.
	 */

    public static String getErrorMessage(final String szName ,
                                         final Object oParameter1 , final Object oParameter2 ,
                                         final Object oParameter3  ) 
{
        
return getErrorMessage( szName , new Object[] { oParameter1 , oParameter2 , oParameter3} );
}	/*public static String getErrorMessage() */
    

  /**
	 * Returns an error message, making four parameter values available.
	 * 
	 * @param szName  The symbolic name of the error message
	 * @param oParameter1 The parameter for the error message.
	 * @param oParameter2 The parameter for the error message.
	 * @param oParameter3 The parameter for the error message.
     * @param oParameter4 The parameter for the error message.
	 * 
	 * @return the error message including the inserted parameter value.
	 */

    public static String getErrorMessage(final String szName ,
                                         final Object oParameter1 , final Object oParameter2 ,
                                         final Object oParameter3  , final Object oParameter4) 
{
        
return getErrorMessage( szName , new Object[] { oParameter1 , oParameter2 , oParameter3 , oParameter4} );
}	/*public static String getErrorMessage() */
    

 /**
	 * Returns an error message, making five parameter values available.
	 * 
	 * @param szName  The symbolic name of the error message
	 * @param oParameter1 The parameter for the error message.
	 * @param oParameter2 The parameter for the error message.
	 * @param oParameter3 The parameter for the error message.
     * @param oParameter4 The parameter for the error message.
     * @param oParameter5 The parameter for the error message.
	 * 
	 * @return the error message including the inserted parameter value.
	 */

    public static String getErrorMessage(final String szName ,
                                         final Object oParameter1 , final Object oParameter2 ,
                                         final Object oParameter3  , final Object oParameter4  , 
                                         final Object oParameter5) 
    {
        
        return getErrorMessage( szName , new Object[] { oParameter1 , oParameter2 , oParameter3 , oParameter4, oParameter5} );
    }	/*public static String getErrorMessage() */	
    
}
