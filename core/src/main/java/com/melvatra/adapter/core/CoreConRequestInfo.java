/*
 * Holds the settings behind one JCA connection request: credentials, server and port, workspace,
 * timeout, firewall protocol, encryption, queue workspace and adapter, compression, connect
 * options and three mode flags. Every getter and setter writes debug entry and exit lines through
 * the CoreLogger held in m_attuLogger, so that logger must be set before any accessor runs. equals
 * compares every setting, and hashCode hashes a subset of the same fields, so equal instances
 * always hash alike. clone copies every field by passing it back through the full constructor.
 */
package com.melvatra.adapter.core;

import java.io.Serializable;
import java.util.Arrays;

import javax.resource.spi.ConnectionRequestInfo;

public class CoreConRequestInfo implements ConnectionRequestInfo, Serializable
{
  private static final long notInUseSerialVersionUID = 2755096774919120038L;
  /**
   * Stays 60 unless setTimeOut is called; equals and hashCode both use it, so requests that differ
   * only in timeout never match.
   */
  private int m_ConnectTimeOut = CONNECT_DEFAULT_TIMEOUT;
  private String m_user = null;
  private String m_password = null;
  private String m_adapterName = null;
  private String m_server = null;
  /**
   * Stays -1 until setPort runs; the full constructor always overwrites it, even when the port
   * passed in is also -1.
   */
  private int m_port = -1;
  private String m_workspace = null;
  private String m_queueWorkspace = null;
  private String m_queueAdapterName = null;
  private boolean m_nonPersistConn = false;
  private boolean m_nonKeepAlive = false;
  /**
   * Starts as an empty string while most other strings start null, so a logger-only instance and
   * one given a null firewall protocol compare unequal.
   */
  private String m_firewallProtocol = "";
  private String m_encProtocol = null;
  private String m_encKeyValue = null;
  private String m_encKeyName = null;
  private String m_connectOptions = null;
  /**
   * Kept as a string, not a boolean, and compared as a string in equals, so values that differ
   * only in case do not match.
   */
  private String m_compression = "false";
  private boolean m_fakeXA = false;

  /**
   * Every method calls this logger, so a null logger makes any getter, setter, equals or hashCode
   * throw NullPointerException.
   */
  protected CoreLogger m_attuLogger = null;

  public final static int CONNECT_DEFAULT_TIMEOUT = 60;

//Constructor
  public CoreConRequestInfo (CoreLogger msgLogger)
  {
    // Only the logger is set, so every other field keeps its declared default: port -1, timeout
    // 60, firewall protocol "", compression "false", and null for the rest.
    m_attuLogger = msgLogger;
  }

  //Constructor
  public CoreConRequestInfo(String user, String password, String adapterName, String server, int port,
                           String workspace, int timeOut, boolean nonPersistConection,boolean nonKeepAlive,
                           String firewall, String queueWorkspace, String queueAdapterName,
                           String encryptionProtocol, String encryptionKeyName, String encryptionKey,
                           CoreLogger msgLogger, boolean fakeXA, String compression, String connectOptions){

    // The logger is assigned first because each setter called below logs through it; moving this
    // line down would throw on the first setter call.
    m_attuLogger = msgLogger;
    setUser(user);
    setPassword(password);
    setAdapterName(adapterName);
    setServerName(server);
    setPort(port);
    setWorkspace(workspace);
    setTimeOut(timeOut);
    setFirewallProtocol(firewall);
    // These two flags can only be switched on, because their setters take no argument; passing
    // false leaves the default of false.
    if (nonPersistConection == true) setNonPersistConn();
    if (nonKeepAlive == true) setNonKeepAlive();
    setQueueWorkspace(queueWorkspace);
    setQueueAdapter(queueAdapterName);
    setEncryptionProtocol(encryptionProtocol);
    setEncryptionKeyName(encryptionKeyName);
    setEncryptionKey(encryptionKey);
    setFakeXA(fakeXA);
    setCompression(compression);
    setConnectOptions(connectOptions);

  }

  /**
   * isEqual begins true, and each later test keeps it true only if it is still true and its own
   * fields match, so one mismatch makes the result false.
   */
  public boolean equals(Object obj)  {
    m_attuLogger.logDebug(this, "equals(): Enter");
    // A null argument also fails the instanceof test, so it returns false and is never
    // dereferenced.
    if (!(obj instanceof CoreConRequestInfo )){
      m_attuLogger.logDebug(this, "equals(): Exit.  isEqual = false");
      return false;
    }

    CoreConRequestInfo reqInfo = (CoreConRequestInfo)obj;
    boolean isEqual = true;
    if (isEqual && m_port == reqInfo.getPort())
      isEqual = true;
    else
      isEqual = false;

    if (isEqual && m_ConnectTimeOut == reqInfo.getTimeOut())
      isEqual = true;
    else
      isEqual = false;

    // Two null values count as a match; if exactly one side is null, the inner test fails. For
    // example, server null against "h" gives false.
    if (m_server != null || reqInfo.getServerName() != null) {
      if (isEqual && m_server != null && m_server.equals(reqInfo.getServerName())) isEqual = true;
      else isEqual = false;
    }

    if (m_adapterName != null || reqInfo.getAdapterName() != null) {
      if (isEqual && m_adapterName != null && m_adapterName.equals(reqInfo.getAdapterName())) isEqual = true;
      else isEqual = false;
    }

    if (m_user != null || reqInfo.getUser() != null) {
      if (isEqual && m_user != null && m_user.equals(reqInfo.getUser())) isEqual = true;
      else isEqual = false;
    }

    if (m_password != null || reqInfo.getPassword() != null) {
      if (isEqual && m_password != null && m_password.equals(reqInfo.getPassword())) isEqual = true;
      else isEqual = false;
    }

    if (m_workspace != null || reqInfo.getWorkspace() != null) {
      if (isEqual && m_workspace != null && m_workspace.equals(reqInfo.getWorkspace())) isEqual = true;
      else isEqual = false;
    }

    // A null firewall protocol on one side and the default "" on the other go down the mismatch
    // path, because "" is not null.
    if (m_firewallProtocol != null || reqInfo.getFirewallProtocol() != null) {
       if (isEqual && m_firewallProtocol != null && m_firewallProtocol.equals(reqInfo.getFirewallProtocol())) isEqual = true;
       else isEqual = false;
    }

    if (m_connectOptions != null || reqInfo.getConnectOptions() != null) {
       if (isEqual && m_connectOptions != null && m_connectOptions.equals(reqInfo.getConnectOptions())) isEqual = true;
       else isEqual = false;
    }
    // the connection modes, encryption and queue settings must match too
    if (isEqual && (m_nonPersistConn != reqInfo.m_nonPersistConn || m_nonKeepAlive != reqInfo.m_nonKeepAlive || m_fakeXA != reqInfo.m_fakeXA))
      isEqual = false;
    // Arrays.equals checks each slot with null-safe equality, so two nulls in the same slot match
    // and a null against a value does not.
    if (isEqual && !Arrays.equals(new String[] { m_encProtocol, m_encKeyName, m_encKeyValue, m_compression, m_queueWorkspace, m_queueAdapterName },
        new String[] { reqInfo.m_encProtocol, reqInfo.m_encKeyName, reqInfo.m_encKeyValue, reqInfo.m_compression, reqInfo.m_queueWorkspace, reqInfo.m_queueAdapterName }))
      isEqual = false;
    // The canLogDebug guard skips building the message string when debug logging is off; the other
    // getters use the same guard.
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "equals(): Exit.  isEqual = " + isEqual);
    return isEqual;
  }

  public void setTimeOut(int timeOut) {
    m_attuLogger.logDebug(this, "setTimeOut(): Enter");
    m_ConnectTimeOut = timeOut;
    m_attuLogger.logDebug(this, "setTimeOut(): Exit");
  }

  public int getTimeOut(){
    m_attuLogger.logDebug(this, "getTimeOut(): Enter");
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getTimeOut(): Exit. ConnectTimeOut = " + m_ConnectTimeOut);
    return m_ConnectTimeOut;

  }

  public String getUser(){
          m_attuLogger.logDebug(this, "getUser(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getUser(): Exit. User = " + m_user);
          return m_user;
  }

  public String getPassword(){
          m_attuLogger.logDebug(this, "getPassword(): Enter");
          // Unlike most getters, this exit message leaves out the value returned; getEncryptionKey
          // does the same.
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getPassword(): Exit.");
          return m_password;
  }

  public String getAdapterName(){
          m_attuLogger.logDebug(this, "getAdapterName(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getAdapterName(): Exit. AdapterName = " + m_adapterName);
          return m_adapterName;
  }

  public String getQueueAdapterName()
  {
	m_attuLogger.logDebug(this, "getQueueAdapterName(): Enter");
        if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getQueueAdapterName(): Exit. QueueAdapterName = " + m_queueAdapterName);
        return m_queueAdapterName;
  }

  public String getServerName(){
          m_attuLogger.logDebug(this, "getServerName(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getServerName(): Exit. Server = " + m_server);
          return m_server;
  }

  public int getPort(){
          m_attuLogger.logDebug(this, "getPort(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getPort(): Exit. Port = " + m_port);
          return m_port;
  }

  public String getWorkspace()
  {
          m_attuLogger.logDebug(this, "getWorkspace(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getWorkspace(): Exit. Workspace = " + m_workspace);
          return m_workspace;
  }

  public void setUser(String user)
  {
          m_attuLogger.logDebug(this, "setUser(): Enter");
          m_user = user;
          m_attuLogger.logDebug(this, "setUser(): Exit");
  }

  public void setPassword(String password)
  {
          m_attuLogger.logDebug(this, "setPassword(): Enter");
          m_password = password;
          m_attuLogger.logDebug(this, "setPassword(): Exit");
  }

  /**
   * There is no way to clear this flag on an existing instance; a request without it must be built
   * with false in the constructor.
   */
  public void setNonPersistConn(){
          m_attuLogger.logDebug(this, "setNonPersistConn(): Enter");
          m_nonPersistConn = true;
          m_attuLogger.logDebug(this, "setNonPersistConn(): Exit");
  }

  public boolean getNonPersistConn(){
          m_attuLogger.logDebug(this, "getNonPersistConn(): Enter");
          m_attuLogger.logDebug(this, "getNonPersistConn(): Exit");
          return m_nonPersistConn;
  }

  public void setNonKeepAlive() {
    m_attuLogger.logDebug(this, "setNonKeepAlive(): Enter");
    m_nonKeepAlive = true;
    m_attuLogger.logDebug(this, "setNonKeepAlive(): Exit");
  }

  public boolean getNonKeepAlive() {
    m_attuLogger.logDebug(this, "getNonKeepAlive(): Enter");
    m_attuLogger.logDebug(this, "getNonKeepAlive(): Exit");
    return m_nonKeepAlive;
  }

  public void setAdapterName(String adapterName)
  {
        m_attuLogger.logDebug(this, "setAdapterName(): Enter");
        m_adapterName = adapterName;
        m_attuLogger.logDebug(this, "setAdapterName(): Exit");
  }

  public void setServerName(String server)
  {
          m_attuLogger.logDebug(this, "setServerName(): Enter");
          m_server = server;
          m_attuLogger.logDebug(this, "setServerName(): Exit");
  }

  public void setPort(int port)
  {
          m_attuLogger.logDebug(this, "setPort(): Enter");
          m_port = port;
          m_attuLogger.logDebug(this, "setPort(): Exit");
  }

  public String getEncryptionProtocol()
  {
          m_attuLogger.logDebug(this, "getEncryptionProtocol(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getEncryptionProtocol(): Exit. EncProtocol = " + m_encProtocol );
          return m_encProtocol;
  }
  public String getEncryptionKey()
  {
          m_attuLogger.logDebug(this, "getEncryptionKey(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getEncryptionKey(): Exit.");
          return m_encKeyValue;
  }
  public String getEncryptionKeyName()
  {
          m_attuLogger.logDebug(this, "getEncryptionName(): Enter");
          if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getEncryptionName(): Exit. EncKeyName = " + m_encKeyName);
          return m_encKeyName;
  }
  public void setEncryptionProtocol(String enc)
  {
          m_attuLogger.logDebug(this, "setEncryptionProtocol(): Enter");
          m_encProtocol = enc;
          m_attuLogger.logDebug(this, "setEncryptionProtocol(): Exit");
  }
  public void setEncryptionKey(String encKey)
  {
        m_attuLogger.logDebug(this, "setEncryptionKey(): Enter");
        m_encKeyValue = encKey;
        m_attuLogger.logDebug(this, "setEncryptionKey(): Exit");
  }
  public void setEncryptionKeyName(String encKeyName)
  {
        m_attuLogger.logDebug(this, "setEncryptionKeyName(): Enter");
        m_encKeyName = encKeyName;
        m_attuLogger.logDebug(this, "setEncryptionKeyName(): Exit");
  }

  public void setFakeXA (boolean fakeXA)
  {
        m_attuLogger.logDebug(this, "setFakeXA(): Enter");
        m_fakeXA = fakeXA;
        m_attuLogger.logDebug(this, "setFakeXA(): Exit");
  }

  public boolean getFakeXA() {
    m_attuLogger.logDebug(this, "setFakeXA(): Enter");
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "setFakeXA(): Exit. FakeXA = " + m_fakeXA);
    return m_fakeXA;
  }

  public void setWorkspace(String workspace)
  {
        m_attuLogger.logDebug(this, "setWorkspace(): Enter");
        m_workspace = workspace;
        m_attuLogger.logDebug(this, "setWorkspace(): Exit");
  }

  /**
   * The incoming value is logged on entry, and only when debug logging is enabled.
   */
  public void setConnectOptions(String connectOptions)
  {
        if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "setConnectOptions(): Enter. ConnectOptions = " + connectOptions);
        m_connectOptions = connectOptions;
        m_attuLogger.logDebug(this, "setConnectOptions(): Exit");
  }
  public String getConnectOptions()
    {
        m_attuLogger.logDebug(this, "getConnectOptions(): Enter");
        if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getConnectOptions(): Exit. ConnectOptions = " + m_connectOptions);
        return m_connectOptions;
    }

public void setQueueWorkspace(String queueWorkspace)
  {
        m_attuLogger.logDebug(this, "setQueueWorkspace(): Enter");
        m_queueWorkspace = queueWorkspace;
        m_attuLogger.logDebug(this, "setQueueWorkspace(): Exit");
  }
  public String getQueueWorkspace()
    {
        m_attuLogger.logDebug(this, "getQueueWorkspace(): Enter");
        if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getQueueWorkspace(): Exit. QueueWorkspace = " + m_queueWorkspace);
        return m_queueWorkspace;
    }

    public void setQueueAdapter(String queueAdapterName)
    {
        m_attuLogger.logDebug(this, "setQueueAdapter(): Enter");
        m_queueAdapterName = queueAdapterName;
        m_attuLogger.logDebug(this, "setQueueAdapter(): Exit");
    }

    public void setFirewallProtocol(String firewall)
  {
        m_attuLogger.logDebug(this, "setFirewallProtocol(): Enter");
        m_firewallProtocol = firewall;
        m_attuLogger.logDebug(this, "setFirewallProtocol(): Exit");
  }
  public String getFirewallProtocol()
    {
        m_attuLogger.logDebug(this, "getFirewallProtocol(): Enter");
        if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getFirewallProtocol(): Exit. FirewallProtocol = " + m_firewallProtocol);
        return m_firewallProtocol;
    }

  public void setCompression(String compression)
  {
    m_attuLogger.logDebug(this, "setCompression(): Enter.");
    m_compression = compression;
    m_attuLogger.logDebug(this, "setCompression(): Exit.");
  }
  public String getCompression()
  {
    m_attuLogger.logDebug(this, "getCompression(): Enter.");
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "getCompression(): Exit. Compression = " + m_compression);
    return m_compression;
  }

/**
 * Strings and the logger are passed by reference, so the copy shares the logger with this
 * instance. A later setter on either object leaves the other unchanged.
 */
public Object clone(){
        m_attuLogger.logDebug(this, "clone(): Enter");
		CoreConRequestInfo conReqInfo = new CoreConRequestInfo(m_user,m_password,
				                m_adapterName, m_server,m_port,
				                m_workspace, m_ConnectTimeOut,
				                m_nonPersistConn,
				                m_nonKeepAlive,
				                m_firewallProtocol,
				                m_queueWorkspace, m_queueAdapterName,
				                m_encProtocol,m_encKeyName,m_encKeyValue, m_attuLogger, m_fakeXA,
                                m_compression, m_connectOptions);
        conReqInfo.setConnectOptions(m_connectOptions);
        m_attuLogger.logDebug(this, "clone(): Exit");
        return conReqInfo;
    }

    /**
     * Ignores every argument and always returns null in this class.
     */
    protected CoreConRequestInfo getEmptyConRequestInfo(String user, String password, String adapterName, String server, int port,
                           String workspace, int timeOut, boolean nonPersistConection,boolean nonKeepAlive,
                           String firewall, String queueWorkspace, String queueAdapterName,
                           String encryptionProtocol, String encryptionKeyName, String encryptionKey,
                           CoreLogger msgLogger, boolean fakeXA) {

        m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Enter");
        m_attuLogger.logDebug(this, "getEmptyConRequestInfo(): Exit. ConRequestInfo = null");
        return null;
    }

  /**
   * Appends user, password, adapter name, server, port, workspace and timeout, skipping null
   * strings, then takes String.hashCode. For example, user "u", adapter "a", server "s", port 80,
   * timeout 60 and the rest null give "uas8060". Every field used here is also compared in equals,
   * so equal objects get equal hashes. Encryption, queue, compression, connect options and the
   * flags do not affect the hash.
   */
  public int hashCode() {
    m_attuLogger.logDebug(this, "hashCode(): Enter");
    int hashcode = -1;
    String strForHash = "";

    if (m_user != null)
      strForHash += m_user;

    if (m_password != null)
      strForHash += m_password;

    if (m_adapterName != null)
      strForHash += m_adapterName;

    if (m_server != null)
      strForHash += m_server;

    // Port and timeout are always appended, even when the port is still -1, which appends "-1".
    strForHash += m_port;

    if (m_workspace != null)
      strForHash += m_workspace;

    strForHash += m_ConnectTimeOut;
    hashcode = strForHash.hashCode();
    if (m_attuLogger.canLogDebug()) m_attuLogger.logDebug(this, "hashCode(): Exit. Hashcode = " + hashcode);
    return hashcode;
    }


}
