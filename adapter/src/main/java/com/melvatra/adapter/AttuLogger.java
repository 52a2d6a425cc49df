/*
 * Routes messages at five severities to two log4j loggers, an application category and an acx
 * category, and also prints each one to the inherited m_logWriter whenever that is non-null. The
 * public methods delegate to four synchronized helpers (log, logAcx, logex, logAcxEx). These check
 * the log4j level, then setLog picks the acx or app writer, and the app path prefixes the caller's
 * class name as trimmed by getMethodName. setLogLevel sets both categories from one combined code,
 * and setLogFile keeps a single static file appender attached to both loggers.
 */
package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class AttuLogger extends CoreLogger 
{
	/**
	 * Internal severity codes passed through the helpers; getErrorText and the setAcxLog/setAppLog
	 * switches map each to a prefix or a log4j call, and any other value logs nothing to log4j and
	 * gets the prefix "Log: ".
	 */
	private static final int FATAL_INT	= 1;
	private static final int ERROR_INT	= 2;
	private static final int WARN_INT	= 3;
	private static final int INFO_INT	= 4;
	private static final int DEBUG_INT	= 5;

	// combinations of acx and application logging levels
	public static final int ACX_FATAL_APP_FATAL = 0;
	/**
	 * Combined codes for setLogLevel, each naming the acx level and then the app level; for
	 * example ACX_DEBUG_APP_ERROR (3) sets acx to DEBUG and app to ERROR.
	 */
	public static final int ACX_INFO_APP_FATAL 	= 1;
	public static final int ACX_FATAL_APP_DEBUG = 2;
	public static final int ACX_DEBUG_APP_ERROR = 3;
	public static final int ACX_INFO_APP_DEBUG	= 4;
	public static final int ACX_FATAL_APP_ERROR = 5;
	public static final int ACX_DEBUG_APP_DEBUG = 6;
	public static final int ACX_DEBUG_APP_INFO 	= 7;
	public static final int ACX_FATAL_APP_INFO 	= 8;

	// Used Log4j category names
	private static final String APP_CATEGORY_NAME = "com.melvatra.connect.jca";
	private static final String ACX_CATEGORY_NAME = "com.melvatra.connect.acx";
	
	/**
	 * Prefixes stripped by getMethodName; the core prefix must be tested first because it contains
	 * the jca prefix, so testing the jca prefix first would leave "core." on core class names.
	 */
	private static final String JCA_CLASS_PATH  = "com.melvatra.adapter.";
	private static final String CORE_CLASS_PATH 	  = "com.melvatra.adapter.core.";

	/**
	 * Selector strings that setLog compares case-insensitively to choose the acx branch or, for
	 * anything else, the app branch.
	 */
	private static final String ACX_TYPE = "acx";
	private static final String APP_TYPE = "app";

	// the application and acx logger objects
	private Logger m_apLogger		= null;
	/**
	 * Both start as named categories from the constructor; the level-check and write paths
	 * dereference them after a null check only in the helpers, not in setAppLog/setAcxLog.
	 */
	private Logger m_acxLogger	= null;
	
	// we need to have only 1 file appender each time 
	private static FileAppender m_fileAppender = null;
	/**
	 * Static, so every AttuLogger instance shares one file appender and file name, and setLogFile
	 * compares against m_logName to skip reattaching.
	 */
	private static String m_logName = null;
	
	public AttuLogger()
	{
		super();
			
		if (m_apLogger == null)
			m_apLogger = Logger.getLogger (APP_CATEGORY_NAME);

		if (m_acxLogger == null)
			m_acxLogger = Logger.getLogger (ACX_CATEGORY_NAME);
	}
	
	// use an externally supplied log4j logger for both categories
	public void setLog4jLogger(Logger appLogger)
	{
		// With both fields pointing at one logger, setLogLevel's later setAppLoggerLevel call
		// decides the level, e.g. ACX_DEBUG_APP_ERROR leaves it at ERROR.
		m_apLogger = appLogger;
		m_acxLogger = appLogger;  // same logger 
	}
	
	public void logFatal(Object cls, String msg)
	{
		log (cls, msg, FATAL_INT, Level.FATAL);
	}

	public void logFatal(Object cls, String msg, Exception e)
	{
		logex (cls, msg, e, FATAL_INT, Level.FATAL);
	}

	public void logAcxFatal(Object cls, String msg)
	{
		logAcx (cls, msg, FATAL_INT, Level.FATAL);
	}

	public void logAcxFatal(Object cls, String msg, Exception e)
	{
		logAcxEx (cls, msg, e, FATAL_INT, Level.FATAL);
	}
	
	public void logError(String msg)
	{
		log (null, msg, ERROR_INT, Level.ERROR);
	}
	
	public void logError(Object cls, String msg)
	{
		log (cls, msg, ERROR_INT, Level.ERROR);
	}
	
	public void logError(String msg, Exception e)
	{
		logex (null, msg, e, ERROR_INT, Level.ERROR);
	}

	public void logError(Object cls, String msg, Exception e)
	{
		logex (cls, msg, e, ERROR_INT, Level.ERROR);
	}

	public boolean canLogWarning()
	{
		// True whenever m_logWriter is set, because the writer path prints at every level;
		// otherwise it depends on the app logger's WARN setting.
		if (m_logWriter != null)
			return true;
		
		if (m_apLogger != null)
			return m_apLogger.isEnabledFor(Level.WARN);

		return false;
	}
	
	public void logWarning(String msg)
	{
		log (null, msg, WARN_INT, Level.WARN);
	}

	public void logWarning(Object cls, String msg)
	{
		log (cls, msg, WARN_INT, Level.WARN);
	}
	
	public void logWarning(String msg, Exception e)
	{
		logex (null, msg, e, WARN_INT, Level.WARN);
	}

	public void logWarning(Object cls, String msg, Exception e)
	{
		logex (cls, msg, e, WARN_INT, Level.WARN);
	}

	public boolean canLogStatus()
	{
		if (m_logWriter != null)
			return true;

		if (m_apLogger != null)
			return m_apLogger.isEnabledFor(Level.INFO);

		return false;
	}
	
	public boolean canLogAcxStatus()
	{
		if (m_logWriter != null)
			return true;

		// Unlike canLogStatus, this consults the acx logger's level.
		if (m_acxLogger != null)
			return m_acxLogger.isEnabledFor(Level.INFO);

		return false;
	}
	
	public void logStatus(Object cls, String msg)
	{
		log (cls, msg, INFO_INT, Level.INFO);
	}

	public void logStatus(String msg)
	{
		log (null, msg, INFO_INT, Level.INFO);
	}
	
	public void logStatus(Object cls, String msg, Exception e)
	{
		logex (cls, msg, e, INFO_INT, Level.INFO);
	}

	public void logAcxStatus(String msg)
	{
		logAcx (null, msg, INFO_INT, Level.INFO);
	}

	public boolean canLogDebug()
	{
		if (m_logWriter != null)
			return true;

		if (m_apLogger != null) 
			return m_apLogger.isDebugEnabled();
		else 
			return false;
	}

	public boolean canLogAcxDebug()
	{
		if (m_logWriter != null)
			return true;

		if (m_acxLogger != null) 
			return m_acxLogger.isDebugEnabled();
		else 
			return false;
	}

	public void logDebug(Object cls, String msg)
	{
		log (cls, msg, DEBUG_INT, Level.DEBUG);
	}
	
	public void logDebug(Object cls, String msg, Exception e)
	{
		logex (cls, msg, e, DEBUG_INT, Level.DEBUG);
	}
	
	public void logAcxDebug(Object cls, String msg)
	{
		logAcx (cls, msg, DEBUG_INT, Level.DEBUG);
	}
	
	public void logAcxDebug(Object cls, String msg, Exception e)
	{
		logAcxEx (cls, msg, e, DEBUG_INT, Level.DEBUG);
	}
	
	/**
	 * The level check gates only the log4j path. For a debug call from
	 * com.melvatra.adapter.AttuInteraction with "x", the writer gets "Debug:
	 * com.melvatra.adapter.AttuInteraction.x" and log4j gets "AttuInteraction.x".
	 */
	private synchronized void log(Object cls, String msg, int type, Level level)
	{
		if (m_apLogger != null && m_apLogger.isEnabledFor(level)) 
			setLog(cls, type, msg, APP_TYPE);  // use apps logger
	
		if (m_logWriter != null)
		{
			String method = "";
			if (cls != null) 
				method = cls.getClass().getName() + ".";

			m_logWriter.println(getErrorText(type) + method + msg);  // use connect logger
		}
	}

	private synchronized void logAcx(Object cls, String msg, int type, Level level)
	{
		// Passes null as the class, so acx messages never carry a class prefix.
		if (m_acxLogger != null && m_acxLogger.isEnabledFor(level)) // use acx logger
			setLog(null, type, msg, ACX_TYPE);

		if (m_logWriter != null)
			m_logWriter.println(getErrorText(type) + msg);  // use connect logger
	}
	
	/**
	 * The exception's stack trace is printed to the writer, so e must be non-null whenever
	 * m_logWriter is set.
	 */
	private synchronized void logex(Object cls, String msg, Exception e, int type, Level level)
	{
		if (m_apLogger != null && m_apLogger.isEnabledFor(level)) // use app logger
			setLog(cls, type, msg, e, APP_TYPE);

		if (m_logWriter != null)
		{
			m_logWriter.println(getErrorText(type) + ((cls != null) ? cls.getClass().getName() + "." : "") + msg);
			e.printStackTrace(m_logWriter);  //use connect logger 
		}
	}

	/**
	 * The class goes to setLog, but the acx branch there ignores it, so no class prefix appears.
	 */
	private synchronized void logAcxEx(Object cls, String msg, Exception e, int type, Level level)
	{
		if (m_acxLogger != null && m_acxLogger.isEnabledFor(level)) // use acx logger
			setLog(cls, type, msg, e, ACX_TYPE);

		if (m_logWriter != null)
		{
			m_logWriter.println(getErrorText(type) + msg);
			e.printStackTrace(m_logWriter); //use connect logger 
		}
	}

	private void setLog(Object cls, int type, String msg, String loggerType) 
	{
		// Any loggerType other than "acx" in any case goes to the app logger.
		if (loggerType.equalsIgnoreCase(ACX_TYPE))
			setAcxLog(type, msg);
        else 
        {
        	String method = "";
                
			if (cls != null) 
            {
				// The trimmed class name plus "." becomes the message prefix; a null class gives
				// no prefix.
				method = getMethodName(cls.getClass().getName());
				setAppLog(type, method + ".", msg);
			}
			else 
				setAppLog(type, "", msg);
        }
	}

	/**
	 * A type outside the five codes falls through the switch and writes nothing.
	 */
	private void setAcxLog(int type, String msg) {
		switch (type)
		{
			case FATAL_INT:
				m_acxLogger.fatal(msg);
				break;
			case ERROR_INT:
				m_acxLogger.error(msg);
				break;
			case WARN_INT:
				m_acxLogger.warn(msg);
				break;
			case INFO_INT: 
				m_acxLogger.info(msg);
				break;
			case DEBUG_INT:
				m_acxLogger.debug(msg);
				break;
		}
	}

	private void setAppLog(int type, String method, String msg) {
		switch (type)
		{
			case FATAL_INT: 
				m_apLogger.fatal(method + msg);
				break;
			case ERROR_INT:
				m_apLogger.error(method + msg);
				break;
			case WARN_INT: 
				m_apLogger.warn(method + msg);
				break;
			case INFO_INT: 
				m_apLogger.info(method + msg);
				break;
			case DEBUG_INT:
				m_apLogger.debug(method + msg);
				break;
		}
	}

	private void setLog(Object cls, int type, String msg, Exception e, String loggerType)
	{
		if (loggerType.equalsIgnoreCase(ACX_TYPE)) {
			setAcxLog(type, msg, e);
		}
		else
		{
			if (cls != null) 
			{
				String method = getMethodName(cls.getClass().getName());
				// Note the argument order: this setAppLog overload takes the message before the
				// exception and the method prefix last.
				setAppLog(type, msg, e, method + '.');
			}
			else {
				setAppLog(type, msg, e, "");
			}
		}
	}

	private void setAcxLog(int type, String msg, Exception e) 
	{
		switch (type)
		{
			case FATAL_INT:
				m_acxLogger.fatal(msg, e);
				break;
			case ERROR_INT: 
				m_acxLogger.error(msg, e);
				break;
			case WARN_INT:
				m_acxLogger.warn(msg, e);
				break;
			case INFO_INT:
				m_acxLogger.info(msg, e);
				break;
			case DEBUG_INT:
				m_acxLogger.debug(msg, e);
				break;
		}
	}

	private void setAppLog(int type, String msg, Exception e, String method) 
	{
		switch (type)
		{
			case FATAL_INT:
				// Each app exception line reads prefix + message + " with exception:", with the
				// throwable handed to log4j for its stack trace.
				m_apLogger.fatal(method + msg + " with exception:", e);
				break;
			case ERROR_INT:
				m_apLogger.error(method + msg + " with exception:", e);
				break;
			case WARN_INT:
				m_apLogger.warn(method + msg + " with exception:", e);
				break;
			case INFO_INT: 
				m_apLogger.info(method + msg + " with exception:", e);
				break;
			case DEBUG_INT: 
				m_apLogger.debug(method + msg + " with exception:", e);
				break;
		}
	}

	/**
	 * Prefixes used only on m_logWriter lines; log4j output carries its own level from its layout.
	 */
	private String getErrorText(int type)
	{
		switch (type) 
		{
			case DEBUG_INT :	return "Debug: ";
			case INFO_INT :	return "Status: ";
			case WARN_INT :	return "Warning: ";
			case ERROR_INT :	return "Error: ";
			case FATAL_INT :	return "Fatal: ";
			default: 		return "Log: ";
		}
	}

	/**
	 * ACX_INFO_APP_FATAL and any unlisted code, such as 99, give acx INFO and app FATAL.
	 */
	public void setLogLevel(int level) 
	{
		switch (level) 
		{
			case ACX_FATAL_APP_FATAL:	
				setAcxLoggerLevel("FATAL");
				setAppLoggerLevel("FATAL");
				break;
			case ACX_FATAL_APP_DEBUG:
				setAcxLoggerLevel("FATAL");
				setAppLoggerLevel("DEBUG");
				break;
			case ACX_INFO_APP_DEBUG:
				setAcxLoggerLevel("INFO");
				setAppLoggerLevel("DEBUG");
				break;
			case ACX_DEBUG_APP_DEBUG:
				setAcxLoggerLevel("DEBUG");
				setAppLoggerLevel("DEBUG");
				break;
			case ACX_DEBUG_APP_INFO:
				setAcxLoggerLevel("DEBUG");
				setAppLoggerLevel("INFO");
				break;
			case ACX_FATAL_APP_INFO:
				setAcxLoggerLevel("FATAL");
				setAppLoggerLevel("INFO");
				break;
			case ACX_FATAL_APP_ERROR:
				setAcxLoggerLevel("FATAL");
				setAppLoggerLevel("ERROR");
				break;
			case ACX_DEBUG_APP_ERROR:
				setAcxLoggerLevel("DEBUG");
				setAppLoggerLevel("ERROR");
				break;
			case ACX_INFO_APP_FATAL: 
			default:
				setAcxLoggerLevel("INFO");
				setAppLoggerLevel("FATAL");
				break;
		}
	}
	
	private void setAppLoggerLevel(String newLevel) 
	{
		Level level = Level.toLevel(newLevel);  // this part of log4j. 
		m_apLogger.setLevel(level);
	}
		
	private void setAcxLoggerLevel(String newLevel) 
	{
		Level level = Level.toLevel(newLevel);  // this part of log4j.
		m_acxLogger.setLevel(level);
	}

	/**
	 * Synchronized because it replaces the static appender shared by all instances.
	 */
	public synchronized void setLogFile(String logName) 
	{
		if (m_logName != null) 
		{
		    // A case-insensitive match on the current name returns early and keeps the open
		    // appender; a new or null name replaces it.
		    if (logName != null && logName.equalsIgnoreCase(m_logName)) 
				return;  // same file name - do nothing
			
			// if new file name was specified remove old one
			
			// remove appender or its associated target and release all resources.
			m_acxLogger.removeAppender(m_fileAppender);

			// remove resources 
			m_apLogger.removeAppender(m_fileAppender);
			// Closed only after detaching from both loggers, so neither keeps writing to a closed
			// appender.
			m_fileAppender.close();
		}
		// Stored before the null check, so setLogFile(null) detaches the old file and leaves none
		// attached.
		m_logName = logName;

		// check if new file name was specified
		if (logName == null)
			return;
		
		// define pattern layout
		PatternLayout pat = new PatternLayout("%d{ISO8601} %p: %m  %n");
		// set appender which is bound to output stream
		try 
			{
			// The false append flag truncates the file on open; lines follow the pattern of
			// ISO8601 time, level, message.
			m_fileAppender = new FileAppender(pat, logName, false);
			// overwrite the file rather than append to it
			m_fileAppender.setAppend(false);
			
			// add file appender to logger object
			m_acxLogger.addAppender( m_fileAppender);

			// add file appender to logger object
			m_apLogger.addAppender(m_fileAppender);
		} 
		catch(Exception e) {
			// Clearing the name makes a later call with the same name try to open the file again;
			// the failure is logged through these loggers.
			m_logName = null;
			logError(this, "setLogFile(): " + logName, e);
		} 
	}

	public void setPropertiesLogFile(String logName) 
	{
		// log4j reads its configuration from the properties file at this path; the static file
		// appender is left as it is.
		PropertyConfigurator.configure(logName);
	}
	
	/**
	 * Strips a known package prefix by its length, e.g. "com.melvatra.adapter.core.CoreConnection"
	 * becomes "CoreConnection"; a name with neither prefix is returned whole.
	 */
	private String getMethodName (String fullClassName) 
	{
		int size = 0;

		if (fullClassName.indexOf(CORE_CLASS_PATH) >= 0) 
		{
			size = CORE_CLASS_PATH.length();
		}
		else
		{
			if (fullClassName.indexOf(JCA_CLASS_PATH) >= 0) 
			{
				size = JCA_CLASS_PATH.length();
			}
		}

		// indexOf accepts the prefix anywhere, but the substring always cuts from index 0, so the
		// result is right when the prefix starts the name.
		return (fullClassName.substring(size));
	}


	
}
