package ericsson.ein.ss7.commonparts;

import java.util.SortedSet;

/**
 * Base class for all Configuration Methods
 * This handles a lot of registry related operations 
 * that resides in the CpMessageProvider.
 */
public abstract class ConfigMethod implements CpConfigMethod
{
  //provides all services from the CommonParts registry
  protected final CpMessageProvider m_provider;

  /**
   * Constructor used by the CpMessageProvider only.
   * @param provider CpMessageProvider instance.
   */
  public ConfigMethod(CpMessageProvider provider)
  {
    m_provider = provider;
  }


  public CpMessageUser findLocalUser(int userId) throws CpException {
    // A local lookup uses this provider's instance id. findRemoteUser takes the instance id from
    // the caller.
    return m_provider.getCpRegistry().findUser(userId, m_provider.getInstanceId());
  }
  
  public synchronized void subscribeOnCpProcessEvent(CpMessageUser subscribedUser,
                                               CpMessageUser eventGeneratorUser)
           throws CpException {
    m_provider.getCpRegistry().subscribeOnCpProcessEvent(subscribedUser,eventGeneratorUser);
  }


  public CpMessageUser findRemoteUser(int userId,int instanceId) throws CpException {
    return m_provider.getCpRegistry().findUser(userId,instanceId);
  }

  /**
   * The user is returned unchanged by default.
   */
  public CpMessageUser getConnectFromUser(CpMessageUser fromUser) throws CpException {
    return fromUser;
  }
  
  public CpMessageUser getConnectToUser(CpMessageUser toUser) throws CpException {
    return toUser;
  }
  
  public SortedSet findAllUsers() throws CpException {
    return m_provider.getCpRegistry().getAllUsers();
  }
  
  public void registerLocalUsers() throws CpException{
    //Default implementation does nothing.
  }

  public void close()
  {
    CpRegistry reg = m_provider.getCpRegistry();
    if (reg == null)
      return;
    // The registry is closed at most once. Afterwards the provider holds no registry, so methods
    // that read it from the provider get null.
    if (!reg.isClosed ( )) {
      reg.close();
      m_provider.setCpRegistry(null);
    }
  }
  
  protected void IPCLOG(String message) {
    try {
      // Logging failures are printed, not thrown, so logging never interrupts the caller.
      m_provider.logInformation(this + ":"+ message);
    } catch (CpException e) {
      e.printStackTrace();
    }
  }
  
}
