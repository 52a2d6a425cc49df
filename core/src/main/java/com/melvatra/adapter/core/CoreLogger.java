/*
 * Base logger whose level checks all return false and whose log, level and file methods all do
 * nothing. Only the log writer is stored, and getStackTrace is the one method that does real work.
 * Subclasses override these methods to produce output. Because canLogDebug returns false here,
 * callers that guard with it skip building their debug messages.
 */
package com.melvatra.adapter.core;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class CoreLogger {
	
	/**
	 * Kept only for getLogWriter; no logging method here writes to it.
	 */
	protected PrintWriter m_logWriter = null;

	public CoreLogger(){
	}

	/**
	 * Does nothing here; the Logger is ignored unless a subclass overrides this.
	 */
	public void setLog4jLogger(Logger logger){
	}
	
	public void setLogWriter(PrintWriter log){
		m_logWriter = log;
	}

	public PrintWriter getLogWriter(){
		return m_logWriter;
	}
	
	
	// Get the trace into a string
	public String getStackTrace(Throwable t){
		// Prints the full trace, including causes, into an in-memory buffer and returns it as a
		// string; a null Throwable throws NullPointerException.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// Standard logging methods 
	public void logFatal(Object logger, String msg){
	}
	
	public void logFatal(Object logger, String msg, Exception e){
	}

	public boolean canLogError(){
		return false;
	}
	
	public void logError(String msg){
	}
	
	public void logError(Object logger, String msg){
	}

	public void logError(String msg, Exception e){
	}
	
	public void logError(Object logger, String msg, Exception e){
	}

	public boolean canLogWarning(){
		return false;
	}
	
	public void logWarning(String msg){
	}

	public void logWarning(Object logger, String msg){
	}
	
	public void logWarning(String msg, Exception e){
	}

	public void logWarning(Object logger, String msg, Exception e){
	}
	
	public boolean canLogStatus(){
		return false;
	}

	public void logStatus(Object logger, String msg){
	}
	
	public void logStatus(String msg){
	}
	
	public void logStatus(Object logger, String msg, Exception e){
	}
	
	public boolean canLogDebug(){
		return false;
	}

	public void logDebug(Object logger, String msg){
	}
	
	public void logDebug(Object logger, String msg, Exception e){
	}
	
	public void setLogLevel(int level){
	}
	
	public void setLogLevel(String level){
	}
	
	public void setLogFile(String fileName){
	}
	
	public void setPropertiesLogFile(String fileName){
	}
	
	// ACX logging methods
	public boolean canLogAcxDebug(){
		// ACX-level checks also return false here, so guarded ACX messages are skipped unless a
		// subclass says otherwise.
		return false;
	}
	
	public void logAcxDebug(Object logger, String msg){
	}

	public boolean canLogAcxStatus(){
		return false;
	}
	
	public void logAcxStatus(String msg){
	}
	
}
