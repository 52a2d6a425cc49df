/*
 * Turns message keys into localized text using two resource bundles cached in static fields shared
 * by all callers, each loaded on first use for the current locale. The overloads pack their
 * arguments into an array, read the pattern from the core bundle and format it with MessageFormat;
 * a key missing from the core bundle yields that bundle's not-found text. The AIS lookup uses its
 * own bundle without that fallback.
 */
package com.melvatra.adapter.core.acp;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ErrorMessage {

	protected static Locale currentLocale = Locale.getDefault();
	
	private static ResourceBundle Corebundle = null;
	
	private static ResourceBundle Aisbundle = null;
	
	private static final String ERRORMSG= "com.melvatra.resources.CoreMessagesText";
	
	private static final String AISERRORMSG= "com.melvatra.resources.AisMessagesText";
	
	protected ErrorMessage(){
	}

	/**
	 * Set loccale for formating and loading messages
	 * @param locale
	 */
	public static void setLocale(Locale locale){
		
		ErrorMessage.currentLocale = locale;
		// the bundles are loaded again for the new locale
		Corebundle = null;
		Aisbundle = null;
	}


	/**
 	* get the message by key and arguments
 	*/
	public static String getErrorMessage( final String key, final ResourceBundle bundle, final Object[] args){
		
		 String message = null;
		 
		try {
			 message = bundle.getString(key);
			 // Null args skip MessageFormat, so the raw pattern comes back as written; any array,
			 // even an empty one, is formatted.
			 if(args != null)
			 {
				MessageFormat format = new MessageFormat(message, currentLocale);
				message = format.format(args);
			 }
		}catch(MissingResourceException e){
			message = null;
		}

		return message;
	}

	/**
 	* get the message reporting that the key was not found in the bundle
 	*/
	public static String getNotFoundMessage( final String bundleName, final String key){
		
		String message;
		
		if(Corebundle == null){
			 Corebundle = ResourceBundle.getBundle(ERRORMSG, currentLocale); 
		}
		
		// The not-found pattern receives the key as argument 0 and the bundle name as argument 1.
		message = Corebundle.getString("JCA0001E");
		MessageFormat format = new MessageFormat(message, currentLocale);
		Object[] messageArgs = {key, bundleName};

		return format.format(messageArgs);
	}
	
	protected static String getAisErrorMessage(final String key, final Object[] args){
		
		if(Aisbundle == null){
			Aisbundle = ResourceBundle.getBundle(AISERRORMSG, currentLocale);
		}

		// No fallback here: a key missing from the AIS bundle returns null.
		return getErrorMessage(key, Aisbundle, args);
	}
		
	/**
 	* get the error message by according to key and params
 	*/
	protected static String getErrorMessage(final String key, final Object[] args){
		
		if(Corebundle == null){
			Corebundle = ResourceBundle.getBundle(ERRORMSG, currentLocale);
		}

		String errorMessage = getErrorMessage(key, Corebundle, args);
		
		if(errorMessage == null){
			// Replaces a null lookup with the not-found text, so a missing key never yields null
			// from this overload.
			errorMessage = getNotFoundMessage(ERRORMSG, key);
		}
		
		return errorMessage;
	}
	
	public static String getErrorMessage(final String key){
		// Null resolves to the Object[] overload, which is more specific than Object, so the
		// pattern is returned unformatted.
		return getErrorMessage(key, null);
	}
	
	public static String getErrorMessage(final String key, final Object arg1){
		// Wraps one argument as placeholder {0}; for example, arg1 = 5 turns the pattern 'Port
		// {0}' into 'Port 5'.
		return getErrorMessage(key, new Object[]{arg1});
	}
	
	public static String getErrorMessage(final String key,
			                                       	final Object arg1,
			                                        final Object arg2){
		
		return getErrorMessage(key, new Object[]{arg1, arg2});
	}

	public static String getErrorMessage(final String key,
            								final Object arg1,
            								final Object arg2,
            								final Object arg3){
	
		return getErrorMessage(key, new Object[]{arg1, arg2, arg3});
	}
	
	public static String getErrorMessage(final String key,
											final Object arg1,
											final Object arg2,
											final Object arg3,
											final Object arg4){
	
		return getErrorMessage(key, new Object[]{arg1, arg2, arg3, arg4});
	}
	
	public static String getErrorMessage(final String key,
											final Object arg1,
											final Object arg2,
											final Object arg3,
											final Object arg4,
											final Object arg5){
	
		return getErrorMessage(key, new Object[]{arg1, arg2, arg3, arg4, arg5});
	}
}
