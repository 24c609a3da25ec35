/*
 * Wraps one local CpMessageListener as a ProxyListener: messages, exceptions and events go
 * straight to that listener, while a CpRegistry records the connected remote users, keyed by user
 * id and instance id. The first accepted addConnection fixes the local user the proxy serves, and
 * later additions for another local user are refused. addServerConnection and
 * removeServerConnection reuse addConnection and removeConnection with their user arguments
 * swapped. close empties the registry and marks the proxy closed until the next successful
 * addConnection, and all diagnostics go out through the provider's logInformation.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.transport.CpTransport;

import java.util.SortedSet;

/**
 * ProxyListener implementation for a local listener.
 * Simply dispatches the message
 */
public class LocalProxyListener implements ProxyListener {

  /**
   * Set by close and cleared again whenever a new connection is registered.
   */
  private boolean m_isClosed = false;
  private CpMessageListener m_listener;

  //own Id
  private final int m_userId;

  private CpMessageProvider m_provider;

  //listening users
  private CpRegistry m_connections = new CpRegistry();

  /**
   * Local end of every connection; bound by the first accepted addConnection and not reset by
   * removeConnection or close.
   */
  private CpMessageUser m_thisUser;

  public LocalProxyListener(CpMessageProvider aProvider, CpMessageListener aListener) {
    m_provider = aProvider;
    m_listener = aListener;
    // The id is read once at construction, so aListener must not be null and later changes to its
    // id are not seen.
    m_userId = aListener.getUserIdent();
  }
  
  public void addServerConnection(CpMessageUser aThisUser, CpMessageUser aListeningUser, CpTransport aTransport)
      throws CpException {
    
    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(addServerConnection) \n FROM: " + aThisUser + "\n TO:   " + aListeningUser);
    }
    // Roles are swapped: the listening user becomes the local user and aThisUser is the entry
    // recorded in the registry.
    this.addConnection(aListeningUser, aThisUser, true);
  }
  
  public void removeServerConnection(CpMessageUser aThisUser, CpMessageUser aListeningUser)
      throws CpException {

    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(removeServerConnection) \n FROM: " + aThisUser + "\n TO:   " + aListeningUser);
    }

    // With aIsOwner true, removeConnection keys on its second argument, here aThisUser, which is
    // the same entry addServerConnection registered.
    this.removeConnection(aListeningUser, aThisUser, true);
  }
  
  public void processCpMessage(CpMessage aCpMessage) {
    if (LogConst.PROXY_LOG_ON) {
      IPCLOG("(processCpMessage) send message to " + m_listener);
    }

    m_listener.processCpMessage(aCpMessage);
  }

  public void processCpException(CpException aCpException) {
    
    if (LogConst.PROXY_LOG_ON) {
      IPCLOG("(processCpException) send exception to " + m_listener);
    }
    m_listener.processCpException(aCpException);
  }

  /**
   * The listener is cast to CpEventListener, so this must only be used when
   * isProxyForCpEventListener returns true; otherwise the cast throws ClassCastException.
   */
  public void processCpEvent(CpEvent aCpEvent) {
    if (LogConst.PROXY_LOG_ON) {
      IPCLOG("(processCpException) send event to " + m_listener);
    }
    ((CpEventListener)m_listener).processCpEvent(aCpEvent);
  }
  
  public void addConnection(CpMessageUser aThisUser, CpMessageUser aListeningUser, boolean aIsAvailable) throws CpException {
    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(addConnection) \n FROM: " + aThisUser  + "\n TO:   " + aListeningUser);
    }

    // An unavailable peer is ignored without error and leaves all proxy state unchanged.
    if(!aIsAvailable) {
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(addConnection) connection from TO user is unavailable, return");
      }
      return;
    }
    
    // m_thisUser is bound here, before the duplicate check below, so it stays set even if that
    // check throws.
    if(m_thisUser == null) {
      m_thisUser = aThisUser;
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(addConnection) first connection. Proxy initialized for " + m_thisUser);
      }
    } else {
      // Local users are compared with equals; any other local user is refused with
      // MSG_CONNECTION_REFUSED.
      if(!m_thisUser.equals(aThisUser)) {
        throw new CpException("Trying to add connection for " + aThisUser + 
            ", but proxy supports " +
            "connections only for " + m_thisUser, ErrorEx.MAJOR, CpConst.MSG_CONNECTION_REFUSED, null);
      } 
    }
    
    // Entries are keyed by user id plus instance id, so the same user id with instances 1 and 2
    // counts as two connections.
    final int remotePortOwnerId = aListeningUser.getUserId();
    final int remoteInstanceId  = aListeningUser.getInstanceId();
    
    //connection doesn't exist yet
    if (m_connections.findUser(remotePortOwnerId, remoteInstanceId) == null) {
      m_connections.addUserRef(aListeningUser);
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(addConnection) added an information about new remote connection " + 
          ModuleIdConverter.convert(remotePortOwnerId) + "_" + remoteInstanceId);
      }
      proxyDebug(); 
      // Registering a connection reopens a proxy that close had marked closed.
      m_isClosed = false;
      return;
    }
    else {
      // A second add for the same id and instance fails with MSG_ALREADY_CONNECTED instead of
      // replacing the entry.
      throw new CpException(aThisUser + " is already connected " +  
          "to " + aListeningUser, ErrorEx.MAJOR, CpConst.MSG_ALREADY_CONNECTED, null);
    }
  }

  public void removeConnection(CpMessageUser aThisUser, CpMessageUser aListeningUser, boolean aIsOwner)
      throws CpException {  

    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(removeConnection) \n FROM: " + aThisUser + "\n TO:   " + aListeningUser);
    }

    CpMessageUser existingLink;
    CpMessageUser theRef = aListeningUser;

    // aIsOwner selects the key: true removes aListeningUser, false removes aThisUser, e.g.
    // removeConnection(A, B, false) removes A.
    if(!aIsOwner){
      theRef = aThisUser;
    }

    proxyDebug();

    final int remotePortOwnerId = theRef.getUserId();
    final int remoteInstanceId  = theRef.getInstanceId();

    existingLink = m_connections.findUser(remotePortOwnerId, remoteInstanceId);
    // Removing an unknown user is an error, not a no-op.
    if (existingLink == null) {
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(removeConnection) failed to find user " + ModuleIdConverter.convert(remotePortOwnerId) + "_" + remoteInstanceId);
      }
      throw new CpException("Disconnect error. Failed to find user " + ModuleIdConverter.convert(remotePortOwnerId) + "_" + remoteInstanceId, ErrorEx.MAJOR, CpConst.MSG_CONNECTION_REFUSED, null);
    }

    m_connections.removeUser(remotePortOwnerId, remoteInstanceId); 

    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(removeConnection) removed connection to " + existingLink);
    }
    proxyDebug();
  }

  /**
   * Looks up by getUserId and getInstanceId, the same key addConnection stores under.
   */
  public boolean isConnectedTo(CpMessageUser aCpMessageUser) {
    final int remotePortOwnerId = aCpMessageUser.getUserId();
    final int remoteInstanceId  = aCpMessageUser.getInstanceId();

    if (m_connections.findUser(remotePortOwnerId, remoteInstanceId) == null) {
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(isConnected) proxy isn't connected to " + aCpMessageUser);
      }
      return false;
    }
    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(isConnected) proxy is connected to " + aCpMessageUser);
    }
    return true;
  }

  /**
   * Checks if exists at least one connection whose port owner and instance match
   * the user id and instance of <b>aCpMessageUser</b>.
   * @param aCpMessageUser user to verify a connection to
   * @return true if a connection to port owner exists. false in opposite case.
   */
  public boolean isConnectedToOwner(CpMessageUser aCpMessageUser) {
    SortedSet<CpMessageUser> list = m_connections.getAllUsers();
    final int remotePortOwnerId = aCpMessageUser.getUserId();
    final int remoteInstanceId  = aCpMessageUser.getInstanceId();
    final String userAsString = ModuleIdConverter.convert(remotePortOwnerId) + "_" + remoteInstanceId;
    
    IPCLOG("(isConnectedToOwner) check connection to " + userAsString);

    if(!list.isEmpty()) {
      for (CpMessageUser user : list) {
        // Stored users are matched by their port owner id against the argument's user id, unlike
        // isConnectedTo, which looks up by user id; the first match returns.
        if (user.getPortOwnerId() == remotePortOwnerId && user.getInstanceId() == remoteInstanceId) {
          if (LogConst.CONN_LOG_ON) {
            IPCLOG("(isConnectedToOwner) proxy is connected to " + userAsString);
          }
          return true;
        }
      }
    } else {
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(isConnectedToOwner) no available connections at all.");
      }
    }

    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(isConnectedToOwner) proxy isn't connected to " + userAsString);
    }

    return false;
  }

  /**
   * True whenever the registry holds at least one entry.
   */
  public boolean isConnected() {
    SortedSet<CpMessageUser> list = m_connections.getAllUsers();
    int sz = list.size();
    if(sz > 0) {
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(isConnected) TRUE: " + sz+" connections.");
      }
      return true;
    }
    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(isConnected) FALSE");
    }
    return false;
  }

  public void cleanConnectionToOwner(CpPortOwner aPortOwner) throws CpException {
    if (LogConst.CONN_LOG_ON) {
      IPCLOG("(cleanConnectionToOwner) to " + aPortOwner);
    }
    SortedSet<CpMessageUser> list = m_connections.getAllUsers();
    if(list.isEmpty()) {
      if (LogConst.CONN_LOG_ON) {
        IPCLOG("(cleanConnectionToOwner) No connections is available. Nothing to disconnect.");
      }
      return;
    }

    // Each registered user whose port owner and instance both match is disconnected from
    // m_thisUser through the provider; users with the same owner but another instance are kept.
    final int remotePortOwnerId = aPortOwner.getPortOwnerId();
    final int remoteInstanceId  = aPortOwner.getInstanceId();

    for(CpMessageUser user : list) {
      int gcpId = user.getPortOwnerId();
      int instId = user.getInstanceId();
      if (gcpId == remotePortOwnerId && instId == remoteInstanceId) {
        if (LogConst.CONN_LOG_ON) {
          IPCLOG("(cleanConnectionToOwner) not delayed disconnect \n FROM: " + m_thisUser + "\n TO:   " + user);
        }
  		  m_provider.disconnectUsers(m_thisUser, user, false);
      }
    }
  }

  /**
   * True only when anObj is the very listener instance this proxy wraps; comparison is by
   * reference, not equals.
   */
  public boolean equals(Object anObj) {
    if(anObj instanceof CpMessageListener) {
      return m_listener == (CpMessageListener)anObj;
    } else {
      return false;
    }
  }

  public int getUserIdent() {
    if (LogConst.PROXY_LOG_ON) {
      IPCLOG("(getUserIdent) " + m_userId);
    }
    return m_userId;
  }

  public void close() throws CpException {
    if (LogConst.LOG_ON) {
      IPCLOG("(close) clean all connections.");
    }
    // Only the registry is cleared; m_thisUser and the listener are kept, and a later
    // addConnection reopens the proxy.
    m_isClosed = true;
    m_connections.clearAll();
  }

  public boolean isClosed() {
    if (LogConst.PROXY_LOG_ON) {
      IPCLOG("(isClosed) " + m_isClosed);
    }

    return m_isClosed;
  }

  public boolean isProxyForCpEventListener() {
    if(m_listener == null) {
      if (LogConst.PROXY_LOG_ON) {
        IPCLOG("(isProxyForCpEventListener) listener is null, return false.");
      }
      return false;
    }
    else if (m_listener instanceof CpEventListener) {
      if (LogConst.PROXY_LOG_ON) {
        IPCLOG("(isProxyForCpEventListener) TRUE.");
      }
      return true;
    }
    else {
      if (LogConst.PROXY_LOG_ON) {
        IPCLOG("(isProxyForCpEventListener) FALSE.");
      }
      return false;
    }
  }

  public String toString() {
    // This string prefixes every IPCLOG line, showing the module id and the open or closed state.
    return "LocalProxyListener[" + ModuleIdConverter.convert(m_userId) + "; " + (m_isClosed ? "CLOSED]" : "OPENED]");
  }
  
  /**
   * A CpException from logging is printed to standard error and swallowed, so it does not reach
   * the caller.
   */
  private void IPCLOG(String aMsg) {
    try {
      m_provider.logInformation(this + ": " + aMsg);
    } catch (CpException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds a listing of all registered users only when connection logging is on and the registry
   * is not empty.
   */
  private void proxyDebug() {
    if (LogConst.CONN_LOG_ON) {
      SortedSet<CpMessageUser> list = m_connections.getAllUsers();
      if (!list.isEmpty()) {
  
        String strDebug = "\n\n Number of connections: " + list.size() + "\n -------------------------";
        for (CpMessageUser user : list) {
          strDebug += "\n " + user;
        }
        IPCLOG("(proxyDebug) " + strDebug);
      }
    }
  }
  
}
