/*
 * Holds the settings of a connector resource adapter and builds connection factories and managed
 * connections from them. Each setter stores its value in a field and, when present, copies it into
 * the template request info m_conRequestInfo; factories and connections get clones of that
 * template. The protected getEmpty*, setLogger and getNewAcpVerbConnect hooks return null here, so
 * subclasses supply the concrete logger, request info, manager, factory, managed connection and
 * connect verb. The class also pools AcpServer handles with per-handle use counts, closing a
 * handle once its count reaches zero and no transaction waits on it. A synchronized map ties XA
 * Xids to CoreTrHandle objects.
 */
package com.melvatra.adapter.core;

import com.melvatra.adapter.core.acp.AcpServer;
import com.melvatra.adapter.core.acp.AcpVerbConnect;
import com.melvatra.adapter.core.acp.AcpVerbConnectResp;
import com.melvatra.adapter.core.acp.AcpVerbDisconnect;
import com.melvatra.adapter.core.acp.AcpVerbSetConnection;
import com.melvatra.adapter.core.acp.ErrorMessage;
import com.melvatra.adapter.core.acp.Utils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Two factories are equal when their server, port, EIS name, workspace, credentials, encryption
 * settings and connect timeout match; matchManagedConnections relies on this to reuse connections.
 */
public class CoreManagedConFactory implements ManagedConnectionFactory 
{
	private static final long notInUseSerialVersionUID = 8585123962290261690L;
	
	  /**
	   * Each setting is kept both in a field here and, when the template exists, in
	   * m_conRequestInfo. The getters read the fields, while connections are built from the
	   * request info.
	   */
	  private String m_serverName = null;
	  /**
	   * Null means no valid port was set; createNewServer then falls back to m_defaultPort.
	   */
	  private Integer m_portNumber = null;
	  private String m_userName = null;
	  private String m_password = null;
	  private String m_eisName = null;
	  /**
	   * setConnectTimeout may store zero or a negative number here, but it only copies positive
	   * values into the request info.
	   */
	  private int m_connectTimeout = CoreConRequestInfo.CONNECT_DEFAULT_TIMEOUT;
	  /**
	   * These flags are negative forms: false means persistent and keep-alive. The setters only
	   * ever set them to true, and no method in this class sets them back to false.
	   */
	  private boolean m_nonPersistConn = false;
	  private boolean m_nonKeepAlive = false;
	  
	  private PrintWriter m_logWriter = null;
	  /**
	   * Static, so one logger is shared by every instance; setLogger(CoreLogger) replaces it for
	   * all of them.
	   */
	  protected static CoreLogger m_attuLogger = null;
	  private String m_workspace = null;
	  private String m_encProtocol = null;
	  private String m_encKeyName = null;
	  private String m_encKeyValue = null;
	  private String m_connectOptions = null;
	  private boolean m_fakeXA = false;
	  
	  private String m_compression = "false";  
	  
	  /**
	   * Kept as a string and parsed with Integer.valueOf in createNewServer, so a non-numeric
	   * value makes that call throw NumberFormatException.
	   */
	  protected String m_defaultPort = "2551";
	  
	  
	  /**
	   * Pool of idle server handles. returnServerHandle appends to the end and createNewServer
	   * takes from the end, so the most recently returned handle is reused first. Accessed from
	   * synchronized methods of this object.
	   */
	  private transient LinkedList m_freeServerHandles = new LinkedList();
	  /**
	   * Number of current users per AcpServer handle, guarded by synchronizing on the map itself.
	   * A handle is entered with count 1 when it is created and removed when it is closed.
	   */
	  private transient HashMap m_ServerHandleUsage = new HashMap();//Hashmap<AcpServer,Integer>
	  /**
	   * Wrapped with Collections.synchronizedMap, so single get, put and remove calls need no
	   * extra lock.
	   */
	  private transient Map m_xidMap = Collections.synchronizedMap(new HashMap());//Map<Xid,CoreTrHandle>
	  
	  public static final String FIXED_NAT_PROTOCOL = "fixedNat";
	  private String m_firewallProtocol = "";
	  
	  /**
	   * Template request info. The base getEmptyConRequestInfo returns null, so every setter
	   * checks for null before writing to it.
	   */
	  private CoreConRequestInfo m_conRequestInfo = null;
	  
	  private boolean m_useNamespace= false;
	  /**
	   * No method in this class changes these two values; setNetworkXMLProtocol leaves them as
	   * they are.
	   */
	  private String m_sNetworkXMLProtocol = "binary";
	  private boolean m_bIsBinaryXMLProtocol = true;
	  /**
	   * -1 marks a value that was never set; the setters leave it at -1 for empty input, and for
	   * unparsable input they keep whatever value was stored before.
	   */
	  private int m_endpointTimeout = -1;
	  private int m_waitTime = -1;
	  private int m_retryInterval = -1;
	  private boolean m_bExposeEventStreamMetadata = false;
	  
	  /**
	   * Used by createConnectionFactory as the fallback when the caller passes no
	   * ConnectionManager.
	   */
	  ConnectionManager m_conManager = null;
	  
	  /**
	   * Empty hook that the constructor calls once for each new instance.
	   */
	  protected synchronized void printVersion()
	{	  
	}
	
	/**
	 * Hook for subclasses to supply the shared logger; the base version returns null.
	 */
	protected CoreLogger setLogger()
	{
		//Subclasses to implement
		return null;
	}
	  
	/**
	 * The logger is filled only while the static field is still null, so only the first instance
	 * calls setLogger(). It must be in place before the first logDebug call and before
	 * getEmptyConRequestInfo, which also logs.
	 */
	public CoreManagedConFactory()
	{
		if(m_attuLogger == null)
			m_attuLogger = setLogger();
		printVersion();
		m_attuLogger.logDebug(this,"CoreManagedConFactory(): Enter.");
		m_conRequestInfo = getEmptyConRequestInfo(m_attuLogger);
		m_attuLogger.logDebug(this,"CoreManagedConFactory(): Exit.");		
	}
	
	public static CoreLogger getLogger()
	{
		return m_attuLogger;
	}
	
	/**
	 * Hook that supplies the template request info; the base version returns null.
	 */
	protected CoreConRequestInfo getEmptyConRequestInfo(CoreLogger attuLogger)
	{
		m_attuLogger.logDebug(this,"getEmptyConRequestInfo(): Enter.");
		CoreConRequestInfo cri = null;
		m_attuLogger.logDebug(this,"getEmptyConRequestInfo(): Exit. ConRequestInfo = " + cri);
		return cri;
	}
	  
	/**
	 * Picks the manager in this order: the argument, then m_conManager, then the
	 * getEmptyConnectionManager hook. The new factory gets a clone of the template rather than the
	 * template itself.
	 */
	public Object createConnectionFactory(ConnectionManager conManager)
		throws ResourceException
		{
			m_attuLogger.logDebug(this,"createConnectionFactory(): Enter.");
			ConnectionManager conManagerTemp = null;
			
			if(conManager != null)
				conManagerTemp = conManager;
			else if(m_conManager != null)
				conManagerTemp = m_conManager;
			else
				conManagerTemp = getEmptyConnectionManager(m_attuLogger);
			
			CoreConnectionFactory coreConn = getEmptyConnectionFactory(this,conManagerTemp, (CoreConRequestInfo)m_conRequestInfo.clone(),m_attuLogger);
			m_attuLogger.logDebug(this,"createConnectionFactory(): Exit.");
			return coreConn;
		}
	
	
	protected CoreConnectionManager getEmptyConnectionManager(CoreLogger attuLogger)
		throws ResourceException
	{
		m_attuLogger.logDebug(this,"getEmptyConnectionManager(): Enter.");
		CoreConnectionManager conManager = null;
		m_attuLogger.logDebug(this,"getEmptyConnectionManager(): Exit. ConnectionManager = " + conManager);
		return conManager;
	}
	
	
	protected CoreConnectionFactory getEmptyConnectionFactory(ManagedConnectionFactory coreManagedConFactory,ConnectionManager conManager, 
	   ConnectionRequestInfo conRequestInfo,CoreLogger attuLogger) 
	   throws ResourceException
	{
		m_attuLogger.logDebug(this,"getEmptyConnectionFactory(): Enter.");
		CoreConnectionFactory con = null;
		m_attuLogger.logDebug(this,"getEmptyConnectionFactory(): Exit. ConnectionFactory = " + con);
		return con;
	}
	
	
	/**
	 * Passes null so that the m_conManager or hook fallback in the one-argument overload decides
	 * the manager.
	 */
	public Object createConnectionFactory()
		throws ResourceException
		{
			m_attuLogger.logDebug(this,"createConnectionFactory(): Enter.");
			Object obj = createConnectionFactory(null);
			m_attuLogger.logDebug(this,"createConnectionFactory(): Exit.");
			return obj;
		}

	  /**
	   * The logger gets the writer first, so the Enter message below already goes to the new
	   * writer.
	   */
	  public void setLogWriter(PrintWriter out)
		throws ResourceException
	  {
		m_attuLogger.setLogWriter(out);
		m_attuLogger.logDebug(this,"setLogWriter(): Enter.");
		m_logWriter = out;
		m_attuLogger.logDebug(this,"setLogWriter(): Exit.");
	  }

	  public PrintWriter getLogWriter()
		throws ResourceException
	  {
		m_attuLogger.logDebug(this,"getLogWriter(): Enter.");
		m_attuLogger.logDebug(this,"getLogWriter(): Exit.");
		return m_logWriter;
	  }

	  public void setServerName(String serverName)
	  {
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setServerName(): Enter. serverName = " + serverName);
		
		if (m_conRequestInfo != null)
			m_conRequestInfo.setServerName(serverName);
		
		m_serverName = serverName;

		m_attuLogger.logDebug(this,"setServerName(): Exit");
	  }

	  /**
	   * Null or empty input is ignored. Otherwise the trimmed text is parsed, so " 3000 " becomes
	   * 3000 and is copied into the request info. A parse failure logs JCA0058W with the input and
	   * m_defaultPort and keeps the previous port.
	   */
	  public void setPortNumber(String portNumber)
	  {
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setPortNumber(): Enter. portNumber = " + portNumber);
		if ((portNumber != null) && (!portNumber.equals("")))
		{
			try
			{
				m_portNumber = new Integer(portNumber.trim());
				
				if (m_portNumber != null && m_conRequestInfo != null) {
					m_conRequestInfo.setPort(m_portNumber.intValue());
				}
			}
			catch(Exception e)
			{
					m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0058W","setPortNumber",portNumber,m_defaultPort));
			}
		}
		
		m_attuLogger.logDebug(this,"setPortNumber(): Exit");
	  }

	  public void setUserName(String userName)
	  {
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setUserName(): Enter. userName = " + userName);
		
		if (m_conRequestInfo != null)
			m_conRequestInfo.setUser(userName);
		
		m_userName = userName;

		m_attuLogger.logDebug(this,"setUserName(): Exit");
	  }
	  
	  public void setEncryptionProtocol(String protocol)
	  {
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setEncryptionProtocol(): Enter. encProtocol = " + protocol);
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setEncryptionProtocol(protocol);
		
		m_encProtocol = protocol;
		m_attuLogger.logDebug(this,"setEncryptionProtocol(): Exit");
	  }
	  
	  public void setEncryptionKeyName(String encryptionKeyName)
	  {
		m_attuLogger.logDebug(this,"setEncryptionKeyName(): Enter.");
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setEncryptionKeyName(encryptionKeyName);

		m_encKeyName = encryptionKeyName;
		m_attuLogger.logDebug(this,"setEncryptionKeyName(): Exit.");
	  }
	  
	  public void setEncryptionKeyValue(String encryptionKeyValue)
	  {
		m_attuLogger.logDebug(this,"setEncryptionKeyName(): Enter.");
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setEncryptionKey(encryptionKeyValue);
		
		m_encKeyValue = encryptionKeyValue;
		m_attuLogger.logDebug(this,"setEncryptionKeyName(): Exit.");
	  }

	  public String getEncryptionKeyName()
	  {
		m_attuLogger.logDebug(this,"getEncryptionKeyName(): Enter.");
		m_attuLogger.logDebug(this,"getEncryptionKeyName(): Exit.");
		return m_encKeyName;
	  }
	  
	  public String getEncryptionKeyValue()
	  {
		m_attuLogger.logDebug(this,"getEncryptionKeyValue(): Enter.");
		m_attuLogger.logDebug(this,"getEncryptionKeyValue(): Exit.");
		return m_encKeyValue;
	  }

	  public String getEncryptionProtocol()
	  {
		m_attuLogger.logDebug(this,"getEncryptionProtocol(): Enter.");
		m_attuLogger.logDebug(this,"getEncryptionProtocol(): Exit.");
		return m_encProtocol;
	  }

	  /**
	   * Stored as plain text in the field and the template; hashCode and equals both include it.
	   */
	  public void setPassword(String password)
	  {
		m_attuLogger.logDebug(this,"setPassword(): Enter.");
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setPassword(password);
		
		m_password = password;
		m_attuLogger.logDebug(this,"setPassword(): Exit.");
	  }

	  /**
	   * Only the text "false", in any case, turns persistence off. Null or any other text leaves
	   * the current state as it is, so a later "true" does not turn persistence back on.
	   */
	  public void setPersistentConnection(String persistConn)
	  {
		boolean persistentConnection = true;
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setPersistentConnection(): Enter. persistConn = " + persistConn);
		
		if ((persistConn != null) && (persistConn.equalsIgnoreCase("false")))
				  persistentConnection = false;
		
		if (persistentConnection == false)
		{
			m_nonPersistConn = true;
			if (m_conRequestInfo != null)
				m_conRequestInfo.setNonPersistConn();
		}
		
		m_attuLogger.logDebug(this,"setPersistentConnection(): Exit");
	  }

	  /**
	   * Returns the inverse of m_nonPersistConn as text, so the default is "true".
	   */
	  public String getPersistentConnection()
	  {
		  m_attuLogger.logDebug(this,"getPersistentConnection(): Enter&Exit");
		if (m_nonPersistConn)
		return "false";
		else
		return "true";
	  }
	  
	  public boolean getPersistentConnectionBoolean()
	  {
		boolean persistConn;
		
		m_attuLogger.logDebug(this,"getPersistentConnectionBoolean(): Enter");
		
		persistConn = !m_nonPersistConn;
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getPersistentConnectionBoolean(): Exit. persistConn = " + persistConn);
		return persistConn;
	  }
	  
	  /**
	   * Same rule as setPersistentConnection: only "false", in any case, sets m_nonKeepAlive, and
	   * nothing here clears it again.
	   */
	  public void setKeepAlive(String keepAlive)
	  {
		boolean keepAliveBool = true;
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setKeepAlive(): Enter. keepAlive = " + keepAlive);
		
		if ((keepAlive != null) && (keepAlive.equalsIgnoreCase("false")))
			keepAliveBool = false;
				  
		if (keepAliveBool == false)
		{
			m_nonKeepAlive = true;
			if (m_conRequestInfo != null)
				m_conRequestInfo.setNonKeepAlive();
		}
		
		m_attuLogger.logDebug(this,"setKeepAlive(): Exit");
	  }

	  public String getKeepAlive()
	  {
		  m_attuLogger.logDebug(this,"getKeepAlive(): Enter&Exit");
		  if (m_nonKeepAlive)
			return "false";
		  else
			return "true";
	  }
	  
	  public void setEisName(String eisName)
	  {
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setEisName(): Enter. eisName = " + eisName);
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setAdapterName(eisName);
		
		m_eisName = eisName;
		m_attuLogger.logDebug(this,"setEisName(): Exit");
	  }
	
	/**
	 * Stored as given, null included, and copied into the request info unchanged.
	 */
	public void setCompression(String compression)
	{
		m_attuLogger.logDebug(this,"setCompression(): Enter.");
		
		m_compression = compression;
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setCompression(m_compression);
		
		m_attuLogger.logDebug(this,"setCompression(): Exit.");
	}
    
	public String getCompression()
	{
		m_attuLogger.logDebug(this,"getCompression(): Enter.");
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getCompression(): Exit. Compression = " + m_compression);
		return m_compression;
	}
	
	
	/**
	 * "30" is stored and copied into the request info. "0" or "-5" is stored but not copied, so
	 * getConnectTimeout and the request info can then differ. "abc" logs JCA0058W and keeps the
	 * old value, because the field is assigned only after the parse succeeds.
	 */
	public void setConnectTimeout(String strTimeOut)
	{
		int timeOut = -1;
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setConnectTimeout(): Enter. timeOut = " + strTimeOut);
		
		if ((strTimeOut != null) && (strTimeOut.length() != 0))
		{
			try
			{
				timeOut = Integer.parseInt(strTimeOut.trim());
				m_connectTimeout = timeOut;

				if (m_connectTimeout > 0)
				{
					if(m_conRequestInfo != null)
						m_conRequestInfo.setTimeOut(m_connectTimeout);
				}
				
			}
			catch(Exception e)
			{
				m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0058W","setConnectTimeout",strTimeOut,new Integer(m_connectTimeout)));
			}
			m_attuLogger.logDebug(this,"setConnectTimeout(): Exit");
		}
		else
			m_attuLogger.logDebug(this,"setConnectTimeout(): Exit");
	}
	
	/**
	 * The argument is only checked for null: null gives "0", and any other value returns the
	 * stored timeout whatever the argument holds.
	 */
	public String getConnectTimeout(String connectTimeOut)
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getConnectTimeout(): Enter. timeOut = " + connectTimeOut);
		String strTimeOut = null;
		
		if (connectTimeOut == null)
		{
			strTimeOut = new String("0");
			return strTimeOut;
		}
		
		if (connectTimeOut == null)
			strTimeOut = new String("0");
		else
			strTimeOut = new Integer(m_connectTimeout).toString();
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getConnectTimeout(): Exit. timeOut = " + strTimeOut);
		return strTimeOut;
	}

	/**
	 * Returns the stored timeout as text, which may be the class default if no setter call has
	 * succeeded.
	 */
	public String getConnectTimeout()
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getConnectTimeout(): Enter.");
		String strTimeOut = new Integer(m_connectTimeout).toString();
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getConnectTimeout(): Exit. timeOut = " + strTimeOut);
		return strTimeOut;
	}
	
	public int getConnectTimeoutInt()
	{
		m_attuLogger.logDebug(this,"getConnectTimeoutInt(): Enter&Exit");
		return m_connectTimeout;
	}
	
	public void setFirewallProtocol(String firewallProtocol) 
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setFirewallProtocol(): Enter. protocol = " + firewallProtocol);
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setFirewallProtocol(firewallProtocol);
		
		m_firewallProtocol = firewallProtocol;
		
		m_attuLogger.logDebug(this,"setFirewallProtocol(): Exit");
	}
	
	public String getFirewallProtocol()
	{
		m_attuLogger.logDebug(this,"getFirewallProtocol(): Enter&Exit");
		return m_firewallProtocol;
	}
	  
	/**
	 * Null or empty input becomes "Navigator", and the template always receives the resolved
	 * value.
	 */
	public void setWorkspace(String workspace)
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setWorkspace(): Enter. workspace = " + workspace);
		
		if((workspace == null) || (workspace.length() == 0))
			m_workspace = "Navigator";
		else
			m_workspace = workspace;
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setWorkspace(m_workspace);
		
		m_attuLogger.logDebug(this,"setWorkspace(): Exit");
				
	}
	
	public String getConnectOptions()
	{
		m_attuLogger.logDebug(this,"getConnectOptions(): Enter");
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getConnectOptions(): Exit. ConnectOptions = " + m_connectOptions);
		return 	m_connectOptions;
	}
	
	/**
	 * Only non-null options are copied into the request info; null clears the field here and
	 * leaves the template's options as they were.
	 */
	public void setConnectOptions(String options)
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setConnectOptions(): Enter. options = " + options);
		
		if(options != null)
		{
			m_conRequestInfo.setConnectOptions(options);
		}
		m_connectOptions = options;
		
		m_attuLogger.logDebug(this,"setConnectOptions(): Exit");
	}
	
	/**
	 * Only "true" or "false", in any case, changes the flag; null or any other text keeps it. The
	 * template always receives the resulting value.
	 */
	public void setFakeXa(String xa)
	{
		if(xa != null)
		{
			if(xa.equalsIgnoreCase("true"))
				m_fakeXA = true;
			else if(xa.equalsIgnoreCase("false"))
				m_fakeXA = false;
		}
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setFakeXA(m_fakeXA);
	}
	
	public String getFakeXa()
	{
		if(m_fakeXA)
			return "true";
		else 
			return "false";
	}
	
	public boolean isFakeXA()
	{
		return m_fakeXA;
	}
	
	/**
	 * This value and the queue adapter name below go only into the request info; no field here
	 * keeps them.
	 */
	public void setQueueWorkspace(String qWorkspace)
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setQueueWorkspace(): Enter. qWorkspace = " + qWorkspace);
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setQueueWorkspace(qWorkspace);
		
		m_attuLogger.logDebug(this,"setQueueWorkspace(): Exit");			
	}
	
	public void setQueueAdapterName(String qAdapter)
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setQueueAdapterName(): Enter. qAdapter = " + qAdapter);
		
		if(m_conRequestInfo != null)
			m_conRequestInfo.setQueueAdapter(qAdapter);
		
		m_attuLogger.logDebug(this,"setQueueAdapterName(): Exit");			
	}
	
	public String getServerName()
	{
		m_attuLogger.logDebug(this,"getServerName(): Enter");
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getServerName(): Exit. serverName = " + m_serverName);
		return m_serverName;
	}

	/**
	 * Returns null when no port has ever been parsed successfully.
	 */
	public String getPortNumber()
	{
		String strPortNumber = null;
		
		m_attuLogger.logDebug(this,"getPortNumber(): Enter");
		if(m_portNumber == null)
			strPortNumber = null;
		else
			strPortNumber = m_portNumber.toString();
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getPortNumber(): Exit. portNumber = " + strPortNumber);
		return strPortNumber;
	}
	
	public Integer getPortNumberInteger()
	{
		m_attuLogger.logDebug(this,"getPortNumberInteger(): Enter");
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getPortNumberInteger(): Exit. portNumber = " + m_portNumber);
		return m_portNumber;
	}
	
	public String getUserName()
	{
		m_attuLogger.logDebug(this,"getUserName(): Enter");
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getUserName(): Exit. userName = " + m_userName);
		return m_userName;
	}

	public String getPassword()
	{
		m_attuLogger.logDebug(this,"getPassword(): Enter&Exit");
		return m_password;
	}

	public String getEisName()
	{
		m_attuLogger.logDebug(this,"getEisName(): Enter");
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getEisName(): Exit. eisName = " + m_eisName);
		return m_eisName;
	}
	
	public String getWorkspace()
	{
		m_attuLogger.logDebug(this,"getWorkspace(): Enter");
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getWorkspace(): Exit. workspace = " + m_workspace);
		return m_workspace;
	}
	
	/**
	 * Unlike setConnectTimeout, a parse failure here only prints the stack trace, and the value
	 * stays in this field without being copied into the request info. The same holds for
	 * setWaitTime and setRetryInterval.
	 */
	public void setEndpointTimeout(String strTimeOut) 
	{
		int timeOut = -1;
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setEndpointTimeout(): Enter. timeOut = " + strTimeOut);
		
		if ((strTimeOut != null) && (strTimeOut.length() != 0))
		{
			try
			{
				timeOut = Integer.parseInt(strTimeOut.trim());
				m_endpointTimeout = timeOut;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			m_attuLogger.logDebug(this,"setEndpointTimeout(): Exit");
		}
		else
			m_attuLogger.logDebug(this,"setEndpointTimeout(): Exit");
	}

	/**
	 * Returns -1 when no endpoint timeout was set.
	 */
	public int getEndpointTimeoutInt() 
	{
		m_attuLogger.logDebug(this,"getConnectTimeoutInt(): Enter&Exit");
		return m_endpointTimeout;
	}
	
	public String getEndpointTimeout() 
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getEndpointTimeout(): Enter.");
		String strTimeOut = new Integer(m_endpointTimeout).toString();
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getEndpointTimeout(): Exit. timeOut = " + strTimeOut);
		return strTimeOut;
	}
	
	public void setWaitTime(String strWaitTime) 
	{
		int timeOut = -1;
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setWaitTime(): Enter. WaitTime = " + strWaitTime);
		
		if ((strWaitTime != null) && (strWaitTime.length() != 0))
		{
			try
			{
				timeOut = Integer.parseInt(strWaitTime.trim());
				m_waitTime = timeOut;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			m_attuLogger.logDebug(this,"setWaitTime(): Exit");
		}
		else
			m_attuLogger.logDebug(this,"setWaitTime(): Exit");
	}

	public int getWaitTimeInt() 
	{
		m_attuLogger.logDebug(this,"getWaitTimeInt(): Enter&Exit");
		return m_waitTime;
	}
	
	public String getWaitTime() 
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getWaitTime(): Enter.");
		String strTimeOut = new Integer(m_waitTime).toString();
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getWaitTime(): Exit. timeOut = " + strTimeOut);
		return strTimeOut;
	}
	
	public void setRetryInterval(String strRetryInterval) 
	{
		int timeOut = -1;
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setRetryInterval(): Enter. WaitTime = " + strRetryInterval);
		
		if ((strRetryInterval != null) && (strRetryInterval.length() != 0))
		{
			try
			{
				timeOut = Integer.parseInt(strRetryInterval.trim());
				m_retryInterval = timeOut;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			m_attuLogger.logDebug(this,"setRetryInterval(): Exit");
		}
		else
			m_attuLogger.logDebug(this,"setRetryInterval(): Exit");
	}
	
	public int getRetryIntervalInt() 
	{
		m_attuLogger.logDebug(this,"getRetryIntervalInt(): Enter&Exit");
		return m_retryInterval;
	}
	
	public String getRetryInterval() 
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getRetryInterval(): Enter.");
		String strTimeOut = new Integer(m_retryInterval).toString();
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getRetryInterval(): Exit. timeOut = " + strTimeOut);
		return strTimeOut;
	}

	/**
	 * Joins the non-null fields in a fixed order, with no separators, and appends the timeout.
	 * With only server "host" and timeout 30 set, this hashes "host30". The fields are the same
	 * ones equals compares, so equal factories give equal hashes.
	 */
	public int hashCode()
	{
		m_attuLogger.logDebug(this,"hashCode(): Enter");
		int hashValue = 0;
		String hashString = "";
		
		if (m_password != null)
			hashString += m_password;
		
		if (m_eisName != null)
			hashString += m_eisName;
		
		if (m_userName != null)
			hashString += m_userName;
	
		if (m_serverName != null)
			hashString += m_serverName;
		
		if (m_portNumber != null)
			hashString += m_portNumber.toString();
		
		if (m_workspace != null)
			hashString += m_workspace;
		
		if(m_encProtocol != null)
			hashString += m_encProtocol;
		
		if(m_encKeyName != null)
			hashString += m_encKeyName;
		
		if(m_encKeyValue != null)
			hashString += m_encKeyValue;
		
		hashString += m_connectTimeout;
		hashValue = hashString.hashCode();
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"hashCode(): Exit hashCode = " + hashValue);
		return hashValue;
	}

	/**
	 * instanceof accepts subclasses, so factories of different subclasses with the same settings
	 * are equal.
	 */
	public boolean equals(Object obj)
	{
		m_attuLogger.logDebug(this,"equals(): Enter");
		if (obj == null)
		{
			if(m_attuLogger.canLogDebug())
				m_attuLogger.logDebug(this,"equals(): Exit equals = " + false);
			return false;
		}

		if (!(obj instanceof CoreManagedConFactory))
		{
			if(m_attuLogger.canLogDebug())
				m_attuLogger.logDebug(this,"equals(): Exit equals = " + false);
			return false;
		}

		CoreManagedConFactory objConFact = (CoreManagedConFactory)obj;
		String objServerName = objConFact.getServerName();
		Integer objPortNumber = objConFact.getPortNumberInteger();
		String objEisName = objConFact.getEisName();
		String objWorkspace = objConFact.getWorkspace();

		// If either side is non-null, both must be non-null and equal; when both are null the
		// field counts as a match. Port, EIS name and workspace below follow the same rule.
		if ((objServerName != null) || (m_serverName != null))
		{
			if (((objServerName != null) && (m_serverName == null)) || ((objServerName == null) && (m_serverName != null)))
				return false;

			if (!objServerName.equals(m_serverName))
				return false;
		}

		if ((objPortNumber != null) || (m_portNumber != null))
		{
			if (((objPortNumber != null) && (m_portNumber == null)) || ((objPortNumber == null) && (m_portNumber != null)))
				return false;

			if (!objPortNumber.equals(m_portNumber))
				return false;
		}
		
		if ((objEisName != null) || (m_eisName != null))
		{
			if (((objEisName != null) && (m_eisName == null)) || ((objEisName == null) && (m_eisName != null)))
				return false;

			if (!objEisName.equals(m_eisName))
				return false;
		}
		
		if ((objWorkspace != null) || (m_workspace != null))
		{
			if (((objWorkspace != null) && (m_workspace == null)) || ((objWorkspace == null) && (m_workspace != null)))
				return false;

			if (!objWorkspace.equals(m_workspace))
				return false;
		}
		
		// the credentials, encryption and connect timeout that hashCode uses must match too
		if (!Arrays.equals(new Object[] { m_userName, m_password, m_encProtocol, m_encKeyName, m_encKeyValue, new Integer(m_connectTimeout) },
				new Object[] { objConFact.m_userName, objConFact.m_password, objConFact.m_encProtocol, objConFact.m_encKeyName, objConFact.m_encKeyValue, new Integer(objConFact.m_connectTimeout) }))
			return false;

		boolean equals = true;
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"equals(): Exit equals = " + equals);
		return true;
	}
	
	/**
	 * Walks the set and returns the first connection that passes every check, or null so the
	 * container creates a new one. Checked in order: the connection is a CoreManagedCon, its
	 * factory equals this one, it is not in use, and its workspace and adapter name match. Last,
	 * its credentials must match those derived from the subject and request.
	 */
	public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo conRequestInfo)
	  throws ResourceException
	{
		m_attuLogger.logDebug(this,"matchManagedConnections(): Enter");
		ManagedConnection mcon = null;
		CoreConRequestInfo infoTemp = (CoreConRequestInfo)conRequestInfo;
		
		Iterator iter = connectionSet.iterator();
		while (iter.hasNext())
		{
			Object objTemp = iter.next();

			if (!(objTemp instanceof CoreManagedCon))
				continue;

			CoreManagedCon mconTemp = (CoreManagedCon)objTemp;
			
			if (!equals(mconTemp.getManagedConFactory()))
				continue;
			
			if (mconTemp.m_inUse)
				continue;

			CoreConRequestInfo coreConReqInfo = (CoreConRequestInfo)mconTemp.getConnectionRequestInfo();
			// A null workspace on the candidate only matches a request whose workspace is also
			// null. The adapter name check below uses the same rule.
			if(coreConReqInfo.getWorkspace() != null)
			{
				if(!coreConReqInfo.getWorkspace().equals(infoTemp.getWorkspace()))
					continue;
			}
			else if(infoTemp.getWorkspace() != null)
				continue;	
			
			if(coreConReqInfo.getAdapterName() != null)
			{
				if(!coreConReqInfo.getAdapterName().equals(infoTemp.getAdapterName()))
					continue;
			}
			else if(infoTemp.getAdapterName() != null)
				continue;
			
			// The requested credential is rebuilt from the subject and request info for each
			// candidate that reaches this point.
			PasswordCredential passCredential = Utils.createPasswordCredential(subject, conRequestInfo, this);	 											
										
			PasswordCredential temppasscredential = null;
			// The candidate gets a credential only when it has both a user and a password;
			// otherwise null is compared.
			if( ( coreConReqInfo.getUser() != null ) && ( coreConReqInfo.getPassword() != null ) ) 
			 	temppasscredential = new PasswordCredential(coreConReqInfo.getUser(), coreConReqInfo.getPassword().toCharArray());
			if( (Utils.checkIfEqual(passCredential,temppasscredential)) == false )
				continue;
			
			mcon = mconTemp; 
			break;
		}

		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"matchManagedConnections(): Exit. Returned connection is " + ((mcon == null) ? "null" : "not null"));
		return mcon;
	}
	  
	/**
	 * Without request info the connection gets a clone of the template. With request info,
	 * updateConRequestInfo uses the caller's object itself and writes any matching subject
	 * credentials into it.
	 */
	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo conRequestInfo)
	  throws ResourceException
	{
		 m_attuLogger.logDebug(this,"createManagedConnection(): Enter");
		 ConnectionRequestInfo infoTemp = (ConnectionRequestInfo)m_conRequestInfo.clone();
			if(conRequestInfo != null)
				infoTemp = updateConRequestInfo(subject,conRequestInfo);

		 CoreManagedCon mcon = getEmptyManagedCon(this, (CoreConRequestInfo)infoTemp, m_attuLogger);
		 
		 // Passes this factory's log writer, which may be null, on to the new connection.
		 mcon.setLogWriter(m_logWriter);
		 m_attuLogger.logDebug(this,"createManagedConnection(): Exit");
		return mcon;
	 }
	 
    protected CoreManagedCon getEmptyManagedCon(CoreManagedConFactory mconFactory, CoreConRequestInfo conRequestInfo ,CoreLogger attuLogger) 
    throws ResourceException
    {
		m_attuLogger.logDebug(this,"getEmptyManagedCon(): Enter");
		CoreManagedCon mcon = null;
		m_attuLogger.logDebug(this,"getEmptyManagedCon(): Exit. Connection = " + mcon);
		return mcon;
	}
	
	public ConnectionRequestInfo getConnectionRequestInfo()
	{
		m_attuLogger.logDebug(this,"getConnectionRequestInfo(): Enter&Exit");
		return m_conRequestInfo;
	}
	
	/**
	 * Anything other than a CoreConRequestInfo is rejected with JCA0082E. Only PasswordCredentials
	 * whose factory equals this one are used. Because the loop does not stop, the last matching
	 * credential sets the user and password.
	 */
	private CoreConRequestInfo updateConRequestInfo(Subject subject,ConnectionRequestInfo conRequestInfo)
	  throws ResourceException, ResourceAdapterInternalException
	{
		m_attuLogger.logDebug(this, "updateConRequestInfo(): Enter");
		
		CoreConRequestInfo info = null;
		if(conRequestInfo != null)
		{
			if(conRequestInfo instanceof CoreConRequestInfo)
			{
				info = (CoreConRequestInfo)conRequestInfo;
			}
			else
			{
				throw new ResourceAdapterInternalException(ErrorMessage.getErrorMessage("JCA0082E"));
			}
		}
		else
		{
			info = (CoreConRequestInfo) m_conRequestInfo.clone();
		}
		
		if(subject != null)
		{
			Iterator privateIter = subject.getPrivateCredentials().iterator();
			while(privateIter.hasNext())
			{
				Object objTemp = privateIter.next();
				if(objTemp instanceof PasswordCredential)
				{
					PasswordCredential passCredential = (PasswordCredential)objTemp;
					ManagedConnectionFactory managedConnFactory = passCredential.getManagedConnectionFactory();
					
					if ((managedConnFactory != null) && (managedConnFactory.equals(this)) ) 
	 	  			{
	 	  				info.setUser(passCredential.getUserName());	 	                         
	 	  				info.setPassword(new String(passCredential.getPassword()));
	 	  			}
				}
			}
		}
		
		m_attuLogger.logDebug(this, "updateConRequestInfo(): Exit");
		return info;
	}
	
	/**
	 * Returns null for an Xid that was never registered or has been forgotten.
	 */
	public CoreTrHandle lookupXid (Xid xid) {
		m_attuLogger.logDebug(this,"lookupXid(): Enter");
		CoreTrHandle trHandle = (CoreTrHandle) m_xidMap.get (xid);
		m_attuLogger.logDebug(this,"lookupXid(): Exit");
		return trHandle;
	}
	
	public void forgetXid (Xid xid) {
		m_attuLogger.logDebug(this,"forgetXid(): Enter");
		m_xidMap.remove(xid);
		m_attuLogger.logDebug(this,"forgetXid(): Exit");
	}
	
	 /**
	  * Adds useCount, which may be negative, to the handle's recorded count and returns the new
	  * total; with count 2 and useCount -1 it stores and returns 1. A handle not in the map is not
	  * added, and the call returns 1, so callers never see 0 for it.
	  */
	 public int useServerHandle (AcpServer serverHandle, int useCount) {
		m_attuLogger.logDebug(this,"useServerHandle(): Enter");
		
		synchronized (m_ServerHandleUsage) {
			Integer cnt = (Integer) m_ServerHandleUsage.get (serverHandle);
			if (cnt == null) {
				// Unknown server: nothing is recorded
				return 1;
			} else {
				int val = cnt.intValue();
				
				m_ServerHandleUsage.put (serverHandle, new Integer (val+useCount));
				m_attuLogger.logDebug(this,"useServerHandle(): Exit");
				return val + useCount;
			}
		}
	}
	
	/**
	 * The handle goes back into the free list before its count is lowered. The return value is the
	 * new count, or 0 for a null handle.
	 */
	public synchronized int returnServerHandle(AcpServer serverHandle)
	{
		m_attuLogger.logDebug(this,"returnServerHandle(): Enter");
		
		if (serverHandle != null) 
		{
			m_freeServerHandles.addLast(serverHandle);
			int retVal = useServerHandle (serverHandle, -1);
			m_attuLogger.logDebug(this,"returnServerHandle(): Exit");
			return retVal;
		} 
		else 
		{
			m_attuLogger.logDebug(this,"returnServerHandle(): Exit");
			return 0;
		}
	}
	
	/**
	 * When the count drops to 0 and no CoreTrHandle is waiting on the server, the handle is closed
	 * for good.
	 */
	public synchronized void releaseServerHandle(AcpServer serverHandle) 
		throws ResourceException
	{
		m_attuLogger.logDebug(this,"releaseServerHandle(): Enter");
		
		if (serverHandle != null) {
			if (returnServerHandle (serverHandle) == 0) {									//This server is now free
				if (serverHandle.isServerTransactionsEmpty()) {	//Disconnect only if no CoreTrHandle is waiting for this server
					try
					{
						// The handle is taken out of the usage map and the free list before it is
						// closed, so createNewServer cannot hand out a closed handle.
						synchronized (m_ServerHandleUsage) { m_ServerHandleUsage.remove (serverHandle); }
						m_freeServerHandles.remove (serverHandle);
						serverHandle.sendObject(new AcpVerbDisconnect());
						serverHandle.createNewServerTransactions ();
						serverHandle.close ();
						// Clears only the local reference, so the exit log shows null once the
						// handle is closed.
						serverHandle = null;
					}
					catch (ResourceException e)
					{
						// If sending the disconnect verb fails, JCA0067W is logged and the handle
						// is closed anyway.
						m_attuLogger.logWarning(this,ErrorMessage.getErrorMessage("JCA0067W"),e);
						serverHandle.close ();
						serverHandle = null;
					}
				}
			}
		}
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"releaseServerHandle(): Exit. server = " + serverHandle);
	}
	
	/**
	 * Same teardown as releaseServerHandle but without sending the disconnect verb, and with no
	 * catch around the close.
	 */
	public synchronized void cleanServerHandle(AcpServer serverHandle) {
		m_attuLogger.logDebug(this,"cleanServerHandle(): Enter");
		
			if (serverHandle != null) {
				if (returnServerHandle (serverHandle) == 0) {									//This server is now free
					if (serverHandle.isServerTransactionsEmpty()) {	//Disconnect only if no CoreTrHandle is waiting for this server
							synchronized (m_ServerHandleUsage) { m_ServerHandleUsage.remove (serverHandle); }
							m_freeServerHandles.remove (serverHandle);
							serverHandle.createNewServerTransactions ();
							serverHandle.close ();
							serverHandle = null;
					}
				} 
			}
		m_attuLogger.logDebug(this,"cleanServerHandle(): Exit");
	}
	
	/**
	 * Uses the given request info, or the template when it is null. The handle is reused from the
	 * free pool when possible; otherwise a new connection is opened.
	 */
	public AcpServer createNewServer(CoreConRequestInfo conRequestInfo,CoreManagedCon coreMC) 
		throws ResourceException
	{
		m_attuLogger.logDebug(this,"createNewServer(): Enter");
	
		AcpServer retServerHandle = null;
				
		CoreConRequestInfo coreConInfo;
		if(conRequestInfo != null)
			coreConInfo = conRequestInfo;
		else
			coreConInfo = m_conRequestInfo;
		try 
		{			
			synchronized(this)
			{	retServerHandle = (AcpServer) m_freeServerHandles.removeLast ();
				retServerHandle.setManagedConnection(coreMC);
				useServerHandle(retServerHandle, 1);
				m_attuLogger.logDebug(this,"createNewServer(): Exit. Returning server from list of free servers");
				return retServerHandle;
			}
		}
		catch (NoSuchElementException e2) {					//Open a new connection to the server
			// Built outside the lock and given the factory's namespace, binary-protocol and
			// EIS-name settings.
			retServerHandle = new AcpServer(coreMC, m_attuLogger, null);	
			retServerHandle.setBinaryXMLProtocol(m_bIsBinaryXMLProtocol);
			retServerHandle.setUseNamespace(m_useNamespace);
			retServerHandle.setEisName(m_eisName);
			
			if(retServerHandle.isConnected() == false)
			{		
				boolean nonPersistConn = coreConInfo.getNonPersistConn();
				AcpVerbConnect objAcpConnect = getNewAcpVerbConnect(coreConInfo);
				
				// Encryption is applied only with a non-empty protocol and non-null key and key
				// name. For a non-persistent connection it also requires keep-alive to be off;
				// otherwise JCA0083W is logged and the connection is not encrypted.
				if((coreConInfo.getEncryptionProtocol() != null) && (coreConInfo.getEncryptionProtocol().length() > 0))
				{
					if((coreConInfo.getEncryptionKey() != null) && (coreConInfo.getEncryptionKeyName() != null))
					{
						if(nonPersistConn)		//Non Persistent connection
						{
							if (coreConInfo.getNonKeepAlive())				//if Non Keep Alive
							{
								retServerHandle.setEncryptInfo(coreConInfo.getEncryptionProtocol(),coreConInfo.getEncryptionKeyName(),coreConInfo.getEncryptionKey());
							}
							else		//if Keep Alive
							{
								m_attuLogger.logWarning(ErrorMessage.getErrorMessage("JCA0083W"));
							}
						}
						else	//Persistent connection
						{
							retServerHandle.setEncryptInfo(coreConInfo.getEncryptionProtocol(),coreConInfo.getEncryptionKeyName(),coreConInfo.getEncryptionKey());
						}
					}
				}
				
				// With port 3000 set through setPortNumber, 3000 is used; otherwise m_defaultPort
				// is parsed.
				int port = Integer.valueOf(this.m_defaultPort).intValue();
				
				if(m_portNumber != null)
					port = m_portNumber.intValue();
				
				retServerHandle.setFirewallProtocol(coreConInfo.getFirewallProtocol());
				retServerHandle.setNonPersistConn(nonPersistConn);
				
				// A non-persistent, non-keep-alive connection is not opened here: the connect
				// verb, server and port are only stored on the handle.
				if(coreConInfo.getNonKeepAlive() &&  nonPersistConn)
				{
					retServerHandle.setNonKeepAlive();
					retServerHandle.setFirstObject(objAcpConnect);
					retServerHandle.setServerName(m_serverName);
					retServerHandle.setServerPort(port);
				}
				else
				{
					// Every other case connects now. A non-persistent connection keeps the connect
					// verb as its first object. A persistent one keeps a set-connection verb built
					// from the connection id in the connect response, carrying the request
					// timeout.
					retServerHandle.connect(m_serverName, port, objAcpConnect);
					
					if(nonPersistConn)					//Non Persistent Connection.
						retServerHandle.setFirstObject(objAcpConnect);
					else	//Persistent
					{
						String acpConnectID = ((AcpVerbConnectResp)objAcpConnect.getResponseObj()).GetConnectionId();
						AcpVerbSetConnection objSetConn = new AcpVerbSetConnection(acpConnectID, objAcpConnect.getAdapter());
						objSetConn.setTimeOut(coreConInfo.getTimeOut());
						retServerHandle.setFirstObject(objSetConn);
						
						// A persistent connection without keep-alive is closed right after the
						// handshake, keeping its set-connection verb.
						if(coreConInfo.getNonKeepAlive())
						{
							retServerHandle.setNonKeepAlive();
							retServerHandle.close();
						}
					}
				}
			}
			// A new handle starts with count 1 and enters the free list only when
			// returnServerHandle is called for it.
			synchronized (m_ServerHandleUsage) { m_ServerHandleUsage.put (retServerHandle, new Integer (1)); }
			m_attuLogger.logDebug(this,"createNewServer(): Exit");
			
			return retServerHandle;
		}
	}
	
	/**
	 * Hook that builds the connect verb from the request info; the base version returns null.
	 */
	protected AcpVerbConnect getNewAcpVerbConnect(CoreConRequestInfo conRequestInfo) 
		throws ResourceException
	{		
		return null;
	}
	
	/**
	 * An unknown Xid is only allowed with TMNOFLAGS; it gets a new CoreTrHandle on the
	 * connection's server, registered in m_xidMap. A known Xid is only allowed with TMRESUME or
	 * TMJOIN and reuses its handle's server. Any other combination throws XAException JCA0076E.
	 */
	public CoreTrHandle getCurrentTrHandle(Xid xid, CoreManagedCon mcon, int mode, CoreXAResource coreXAResource) throws XAException, ResourceException {
		m_attuLogger.logDebug(this,"getCurrentTrHandle(): Enter");
		CoreTrHandle currTrHandle = lookupXid (xid);
		AcpServer serverHandle = null;
		
		if (currTrHandle == null) {
			if (mode != XAResource.TMNOFLAGS) {
				throw new XAException (ErrorMessage.getErrorMessage("JCA0076E","start"));
			} else {
				currTrHandle = new CoreTrHandle ();
				serverHandle  = mcon.getServer();
				
				m_xidMap.put (xid, currTrHandle);
			}
		} else {
			if (mode == XAResource.TMRESUME || mode == XAResource.TMJOIN) {
				serverHandle =  currTrHandle.getServerHandle();
			} else {
				throw new XAException (ErrorMessage.getErrorMessage("JCA0076E","start"));
			}
		}
		
		coreXAResource.start_transaction (currTrHandle, serverHandle, mode, xid);		// Initialize transaction
		
		m_attuLogger.logDebug(this,"getCurrentTrHandle(): Exit");
		return currTrHandle;
	}	
	
	/**
	 * Stored without checking; it is first parsed in createNewServer.
	 */
	public void setDefaultPort(String port)
	{
		m_attuLogger.logDebug(this,"setDefaultPort(): Enter");
		m_defaultPort = port;
		m_attuLogger.logDebug(this,"setDefaultPort(): Exit");
	}
	
	/**
	 * Replaces the static logger, so it changes logging for every instance.
	 */
	public void setLogger(CoreLogger attuLogger)
	{
		m_attuLogger = attuLogger;
	}
	
	public void setLogLevel(String logLevel)
	{
		m_attuLogger.logDebug(this,"setLogLevel(): Enter");
		m_attuLogger.setLogLevel(logLevel);
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setLogLevel(): Exit. LogLevel = " + logLevel);
	}
		
	/**
	 * Any value other than "true", in any case, resets the flag to false. The setter for event
	 * stream metadata below works the same way.
	 */
	public void setUseNamespace(String useNamespace) 
	{
	if(m_attuLogger.canLogDebug())
		m_attuLogger.logDebug(this,"setUseNamespace(): Enter. UseNamespace = " + useNamespace);
	
	if ((useNamespace != null) && (useNamespace.equalsIgnoreCase("true"))) 
	{
		m_useNamespace = true;
	}
	else 
	{
		m_useNamespace = false; //default
	}
	m_attuLogger.logDebug(this,"setUseNamespace(): Exit.");
	}
		
	public String getUseNamespace()
	{
	m_attuLogger.logDebug(this, "getUseNamespace(): Enter");
	
	String useNamespace = "false";
	if (m_useNamespace)
		useNamespace = "true";
	
	if(m_attuLogger.canLogDebug())
		m_attuLogger.logDebug(this,"getUseNamespace(): Exit. UseNamespace = " + useNamespace);
	return useNamespace;
	}

	public boolean shouldUseNamespace() 
	{
		m_attuLogger.logDebug(this, "shouldUseNamespace(): Enter");
	
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"shouldUseNamespace(): Exit. UseNamespace = " + m_useNamespace);
		return m_useNamespace;
	}

	public void setNetworkXMLProtocol(String networkXMLProtocol)
	throws ResourceException
	{
	
	if (m_attuLogger.canLogDebug())
		m_attuLogger.logDebug(this,"setNetworkXMLProtocol(): Enter. NetworkXMLProtocol = " + networkXMLProtocol);

	// Only the binary protocol is supported, so the value is ignored
		m_attuLogger.logDebug(this,"setNetworkXMLProtocol(): Exit.");
	}

	public boolean getIsBinaryXMLProtocol()
	{
		m_attuLogger.logDebug(this,"getIsBinaryXMLProtocol(): Enter&Exit.");
		return m_bIsBinaryXMLProtocol;
	}
	
	/**
	 * Always returns "binary", since no method in this class changes the field.
	 */
	public String getNetworkXMLProtocol()
	{
		m_attuLogger.logDebug(this,"getNetworkXMLProtocol(): Enter.");
		
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getNetworkXMLProtocol(): Exit. NetworkXMLProtocol = " + m_sNetworkXMLProtocol);
		return m_sNetworkXMLProtocol;
	}
	
	public void setExposeEventStreamMetadata(String strEventStream) 
	{
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"setExposeEventStreamMetadata(): Enter. EventStream = " + strEventStream);
		
		if ((strEventStream != null) && (strEventStream.equalsIgnoreCase("true"))) 
		{
			m_bExposeEventStreamMetadata = true;
		}
		else 
		{
			m_bExposeEventStreamMetadata = false; //default
		}
		
		m_attuLogger.logDebug(this,"setExposeEventStreamMetadata(): Exit.");
	} 

	public String getExposeEventStreamMetadata()
	{
		m_attuLogger.logDebug(this, "getExposeEventStreamMetadata(): Enter.");
		
		String strEventStream = "false";
		if (m_bExposeEventStreamMetadata)
			strEventStream = "true";
		
		if(m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getExposeEventStreamMetadata(): Exit. m_bExposeEventStreamMetadata = " + strEventStream);
		return strEventStream;
	}
	
	/**
	 * Same value as getExposeEventStreamMetadata, returned as a boolean instead of text.
	 */
	public boolean getExposeEventStreamMetadataBoolean() 
	{
		m_attuLogger.logDebug(this, "getExposeEventStreamMetadata(): Enter.");
	
		if (m_attuLogger.canLogDebug())
			m_attuLogger.logDebug(this,"getExposeEventStreamMetadata(): Exit. m_bExposeEventStreamMetadata = " + m_bExposeEventStreamMetadata);
		return m_bExposeEventStreamMetadata;
	}
	
	public boolean shouldUseBinaryXMLProtocol() 
	{
		return m_bIsBinaryXMLProtocol;
	}
}
