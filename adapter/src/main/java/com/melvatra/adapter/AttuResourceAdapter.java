package com.melvatra.adapter;

import com.melvatra.adapter.core.CoreLogger;
import com.melvatra.adapter.core.CoreResourceAdapter;

import org.apache.log4j.Logger;

/**
 * This class is the implementation of the CoreResourceAdapter class for Melvatra Environments.
 * The Resource adapter allows the user to configure these properties:
 *
 * LogLevel - represents the Melvatra trace level used.
 *
 * LogFile - Represents the log file path and name.
 *
 * PropertiesLogFile - Represents the properties file path and name.
 *
 */
public class AttuResourceAdapter extends CoreResourceAdapter {

  private int m_logLevel = 0;
  private String m_logFile=null;
  private String m_propertiesLogFile=null;
 /**
   * Default constructor for the class.
   * Creates a singleton Logger instance.
   */
  public AttuResourceAdapter() {
    // m_attuLogger is static, so every adapter instance and AttuManagedConFactory share one
    // logger. Configuring any one of them reconfigures all of them.
    if (m_attuLogger==null) {
      m_attuLogger=getLogger();
    }
    m_attuLogger.logDebug(this, "AttuResourceAdapter(): Enter&Exit.");
  }
 
  protected void printStartMessage()
  {
    AttuAdapterMd attuAdapterMd = new AttuAdapterMd(m_attuLogger);
    String adapterVersion = attuAdapterMd.getAdapterVersion();
    m_attuLogger.logStatus(AdapterErrorMessage.getErrorMessage("JCA1024I", "Melvatra", adapterVersion, "Application Server"));
  }
  protected void printStopMessage()
  {
    m_attuLogger.logStatus(AdapterErrorMessage.getErrorMessage("JCA1025I", "Melvatra", "Application Server"));
  }
  protected static CoreLogger createLogger()
  {
    // This method is static, so getLogger always calls this version, even from a subclass.
    return new AttuLogger();
  }
	/**
   * Get an handle to a Logger instance.
   * If the Logger instance doesn't exists, create it.
   * @return Logger instance.
   */
  public static CoreLogger getLogger() {
    // The logger is created lazily on the first call, and every later call returns that same
    // instance.
    if (m_attuLogger==null) {
      m_attuLogger=createLogger();
    }
    return m_attuLogger;
  }	

  /**
   * Sets the trace level used by the adapter instance.
   *
   * @param logLevel Trace level for the adapter instance.
   */
  public void setLogLevel(int logLevel) {
	// The level is kept locally as well, so getLogLevel returns the value configured here, even if
	// another instance has since changed the shared logger.
	m_logLevel = logLevel;
    m_attuLogger.setLogLevel(logLevel);
  }
    /**
     * Gets the trace level used by the adapter instance.
     *
     * @return Trace level.
     */
    public int getLogLevel() {
      return m_logLevel;
    }
    /**
     * Sets the log file to be used by the adapter instance.
     *
     * @param logFile Log file name and path.
     */
  public void setLogFile(String logFile) {
	m_logFile = logFile;
    m_attuLogger.setLogFile(logFile);
    
  }
    /**
     * Gets the log file name and path.
     *
     * @return Log file name and path.
     */
    public String getLogFile() {
      return m_logFile;
    }
    /**
     * Sets the properties file  to be used by the adapter instance.
     *
     * @param propertiesLogFile Properties file name and path.
     */
    public void setPropertiesLogFile(String propertiesLogFile) {
      m_propertiesLogFile = propertiesLogFile;
      m_attuLogger.setPropertiesLogFile(propertiesLogFile);
    }
    /**
     * Gets the properties file name and path.
     *
     * @return Properties file name and path.
     */
    public String getPropertiesLogFile() {
      return m_propertiesLogFile;
    }

	/** 
	 * Associates the internal logger instance with an external (Container) log4j instance.
	 * @param log4jLogger log4j Logger instance for Container
	 */
	public void setLog4jLogger(Logger log4jLogger) {
		m_attuLogger.setLog4jLogger(log4jLogger);
	}

    
  
  /** 
   * @see com.melvatra.adapter.core.CoreResourceAdapter#setLogger()
   */
  protected synchronized void setLogger() {
      if (m_attuLogger==null) {
          m_attuLogger=getLogger();
        }
  }
}
