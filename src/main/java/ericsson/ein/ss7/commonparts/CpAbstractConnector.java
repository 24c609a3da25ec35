package ericsson.ein.ss7.commonparts;

/**
 * Base class with the code common to the connector classes.
 *
 */
class CpAbstractConnector {
  //////////////////////////////////////////////
  // Class static variables
  //////////////////////////////////////////////
  static final int DEFAULT_DISCONNECT_WAIT = Integer.parseInt(System.getProperty("com.ericsson.jcp_disconnect_wait","2000"));
  
  /**
   * Read once at class load; a non-numeric property fails class initialization. Zero or less means
   * the value is derived from the heartbeat rate.
   */
  static final int HANDSHAKE_READ_TIMEOUT = Integer.parseInt(System.getProperty("com.ericsson.jcp_handshake_read_timeout","-1"));
  
  //////////////////////////////////////////////
  // Instance variables
  //////////////////////////////////////////////
  protected CpMessageProvider m_provider;
  protected ProxyHandler m_proxyManager;
  protected QueueHandler m_queueManager;
  
  /**
   * Volatile so a value set by one thread is seen by others.
   */
  private volatile long m_disconnectWait = DEFAULT_DISCONNECT_WAIT;  
  
  //////////////////////////////////////////////
  // Public instance methods
  //////////////////////////////////////////////

  CpAbstractConnector(CpMessageProvider provider){
    m_provider    = provider;
	m_proxyManager = provider.getProxyHandler();
	m_queueManager = provider.getQueueHandler();
  }

  /**
   * Checks to see if the first caller is connected to the second caller.
   * @param fromUser The user to check.
   * @param toUser The user to check for.
   * @return whether fromUser is connected to toUser; false if a proxy isn't available.
   * @throws CpException
   */
  public boolean isConnected( CpMessageUser fromUser, CpMessageUser toUser ) throws CpException 
  {
    // Both proxies must exist, but only the from-proxy decides the connection.
    ProxyListener fromProxy =
    m_proxyManager.getProxyListenerWithoutExc(fromUser.getUserId(), fromUser.getInstanceId());
    //Other Proxy is Null
    if (fromProxy == null){
    	if(LogConst.CONN_LOG_ON) IPCLOG("(isConnected) FROM user: proxy for " + fromUser + " isn't avaibale. Users are not connected.");
    	return false;
    }
    
    //Other Proxy is Null
    if (m_proxyManager.getProxyListenerWithoutExc(toUser.getUserId(), toUser.getInstanceId()) == null){
    	if(LogConst.CONN_LOG_ON) IPCLOG("(isConnected) TO user: proxy for " + toUser + " isn't avaibale. Users are not connected.");
    	return false;
    }
    
    return fromProxy.isConnectedTo(toUser);
  }

  
  /**
   * Releases the handlers and closes the connector.
   */
  public void close() {
		//clean up
		m_proxyManager = null;
		// After close the handlers are null, so isConnected must not be called again.
		m_queueManager = null;
		
		if(LogConst.CONN_LOG_ON) IPCLOG("(close) connector closed.");
  }

  /**
   * Sets the interval in millis to wait on disconnect.
   *
   * @param disconnectWait an interval in millis
   */
  public void setDisconnectWait(long disconnectWait) {
	if(LogConst.CONN_LOG_ON) IPCLOG("(setDisconnectWait) " +disconnectWait+" ms.");
    // The value is not range-checked.
    m_disconnectWait = disconnectWait;
  }

  /**
   * @see #setDisconnectWait
   * @return The current disconnect wait interval.
   */
  public long getDisconnectWait() {
	if(LogConst.CONN_LOG_ON) IPCLOG("(getDisconnectWait) " +m_disconnectWait +" ms.");
    return m_disconnectWait;
  }

  
  /**
   * Obtains read timeout for handshake; defaults to half the heartbeat rate.
   */
  public int getReadTimeout() throws CpException {
    int result = HANDSHAKE_READ_TIMEOUT;
    if (result <= 0){ 
      // Example: a heartbeat rate of 1000 gives 500, and a rate of 3 gives 2 because 1.5 rounds
      // up.
      result = Math.round(m_provider.getCpRegistry().getHbRate()* 0.5f);
    }
	if(LogConst.CONN_LOG_ON) IPCLOG("(getReadTimeout) " +result+" ms.");
    return result;
  }
  //////////////////////////////////////////////
  // Protected instance methods
  //////////////////////////////////////////////
  protected void IPCLOG(String msg){
    try {
      m_provider.logInformation(this + ":" +msg);
    } catch (CpException e) {
      e.printStackTrace();
    }
    
  }

}
