/*
 * Holds the per-process state for sending and receiving messages: listeners, queue threads,
 * connections, timers, error handling and logging. `initialize` builds the proxy handler, queue
 * handler, connector, error listener and timer manager. Registering a message listener gives its
 * user a started queue thread, and `sendMessageInternal` validates each message, strips trailing
 * meta data, traces it and hands it to the receiver's queue thread. `m_providerState` moves from
 * READY to ISCLOSING to CLOSED under `m_closeMutex`. `close` releases resources in a fixed order,
 * and adding a message listener after `close` rebuilds them through `rollBackClose`. The config
 * method, registry, feature manager and server connector are created lazily on first use.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.exception.LogDaemonException;
import ericsson.ein.ss7.commonparts.featuremanager.CpFeatureManager;
import ericsson.ein.ss7.commonparts.logdaemonmanager.CpLogDaemonManager;
import ericsson.ein.ss7.commonparts.logdaemonmanager.CpLoggerContainer;
import ericsson.ein.ss7.commonparts.logdaemonmanager.SimpleLogger;
import ericsson.ein.ss7.commonparts.transport.CpTransport;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;

/**
 * Equality and hash use only the port owner id and instance id read from the provider data, so two
 * providers for the same port owner and instance compare equal whatever their state.
 */
public class CpMessageProvider
{
  /**
   * Created by `initialize`, recreated by `rollBackClose` and set to null by `close`, like the
   * queue handler and connector below.
   */
  private ProxyHandler m_proxyHandler = null;
  private QueueHandler m_queueHandler = null;
  private CpConnector m_connector = null;
  private CpServerConnector m_serverConnector = null;
  /**
   * Guards only the lazy creation and the null check of `m_serverConnector`; calls made on the
   * connector itself run outside this lock.
   */
  private Object m_serverLock = new Object();
  /**
   * Set through `setHostAddrs` and returned by `getHostAddrs` as the same array reference.
   */
  private CpAddress[] m_hostAddrs = null;
  /**
   * When true, `sendMessageInternal` logs every outgoing message through the log protocol. The
   * value comes from the log method in the provider data and can be pinned by a system property in
   * `initializeLogging`.
   */
  private boolean m_cpMessageTrace = false;
  /**
   * Set only by `initializeLogging` when the log system property has a recognised value; after
   * that `setCpMessageTrace` and `setTraceType` return without changing anything.
   */
  private boolean m_logSettingOverride = false;
  private boolean m_isStaticConfigurationReceived = false;
  private CpErrorListener m_errorListener;
  /**
   * Taken from a system property or built from `toString`; it is the source tag passed to the log
   * protocol and the first part of the message trace info.
   */
  private String m_providerId;
  // 1 = closing, 2 = ready, 3 = closed
  private int m_providerState = ProviderState.READY;
  /**
   * Guards state reads and the move to ISCLOSING in `close`. The final CLOSED write in `close` and
   * the READY write in `rollBackClose` happen outside this lock.
   */
  private final Object m_closeMutex = new Object();

  private CpHeartbeatCtrl m_heartbeatCtrl;
  private CpRegistry m_cpRegistry;
  private CpProviderData m_providerData;
  private CpConfigMethod m_configMethod;
  /**
   * Drawn once in `initialize` with `nextInt(256)`, so it lies in 0 to 255 inclusive;
   * `rollBackClose` keeps the old value.
   */
  private int m_pseudoId = 0;

  /**
   * Static, so one generator serves every provider in the process.
   */
  private static Random m_randGen = new Random();
  private CpTimerManager m_timerFunction;
  /**
   * Written through `setOverrided` and only reported back by `isOverrided`.
   */
  private volatile boolean m_isOverrided = false;

  private CpServerManager m_serverManager = null;
  /**
   * True from a successful `activateServerFunctionality` until `deactivateServerFunctionality`.
   * `close` reads it but leaves it set; `rollBackClose` resets it to false.
   */
  private volatile boolean m_isServerActivated;

  private CpFeatureManager m_featureManager = null;
  private CpLogDaemonManager m_logDaemonManager = null;
  /**
   * Starts as the container's default logger and is replaced by the logger named "JCP" once
   * `activateLogDaemonManager` succeeds.
   */
  private SimpleLogger m_jcpLogger = CpLoggerContainer.getDefaultSimpleLogger();

  /**
   * All setup happens in `initialize`; an exception there leaves the provider unconstructed.
   */
  protected CpMessageProvider(CpProviderData providerData) throws CpException
  {
    initialize(providerData);
  }

  /**
   * Creates the manager on first call without locking. Any exception is wrapped in a MAJOR
   * `CpException` with `MSG_CONFIG_ERR`, and the field stays null so the next call tries again.
   */
  public CpFeatureManager getFeatureManager() throws CpException
  {
    if (m_featureManager == null)
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(getFeatureManager) initialize feature manager for current provider." +
               " Configured CP version " + CpConst.CP_VERSION );
      try
      {
        m_featureManager = CpFeatureManager.createFeatureManager(this);
      }
      catch (Exception e)
      {
        throw new CpException("Failed to activate feature managment.",
                              ErrorEx.MAJOR,
                              this,
                              CpConst.MSG_CONFIG_ERR, e);
      }
    }
    return m_featureManager;
  }

  /**
   * Returns null until `activateLogDaemonManager` succeeds, and again after `close` has
   * deactivated the log daemon manager.
   */
  public CpLogDaemonManager getLogDaemonManager()
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(agetLogDaemonManager) " + m_logDaemonManager);
    return m_logDaemonManager;
  }

  /**
   * An event listener is registered exactly like a message listener; the nested call is also
   * synchronized on this object, which Java allows because monitors are reentrant.
   */
  public synchronized void addCpEventListener(CpEventListener eventListener)
      throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(addCpEventListener) for " +
             ModuleIdConverter.convert(eventListener.getUserIdent()));

    addCpMessageListener(eventListener);
  }

  /**
   * Returns without removing anything while the provider is closing or closed, because `close`
   * already removes every listener and stops the timer manager.
   */
  public synchronized void removeCpEventListener(CpEventListener eventListener)
      throws CpException
  {
    synchronized(m_closeMutex)
    {
      if (LogConst.PROVIDER_LOG_ON)
      {
        IPCLOG("(removeCpEventListener) " + eventListener + " in state: " +
               ProviderState.STATE_NAME[m_providerState]);
      }
      if (m_providerState == ProviderState.ISCLOSING ||
          m_providerState == ProviderState.CLOSED)
      {
        if (LogConst.PROVIDER_LOG_ON)
          IPCLOG("(removeCpEventListener) provider's state isn't READY, return.");
        return;
      }
    }
    int userId = eventListener.getUserIdent();

    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(removeCpEventListener) Removing listener for "
             + ModuleIdConverter.convert(userId));
    }

    // Timers are keyed by user ident, so every timer of this user is cancelled, not only those of
    // one instance.
    m_timerFunction.cancelTimersForUser(userId);
    removeCpMessageListener(eventListener);
  }

  /**
   * Goes through `getConfigMethod`, which creates the config method if this is the first use.
   */
  public void registerLocalUsers() throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(registerLocalUsers) activate CpManagerClient.");

    getConfigMethod().registerLocalUsers();
  }

  /**
   * Checks run in order: the subscriber's instance id must match this provider's, the service
   * user's port owner must not be `CpConst.EINSS7_ECS_ID`, and the subscriber must have a
   * registered event listener. Only when all pass is the request forwarded to the config method.
   */
  public synchronized void subscribeOnCpProcessEvent(CpMessageUser subscribingUser,
                                                     CpMessageUser serviceUser)
      throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(subscribeOnCpProcessEvent) " +
             "\n FROM: " + subscribingUser +
             "\n TO:   " + serviceUser);
    }

    if (subscribingUser.getInstanceId() != getInstanceId())
    {
      throw new CpException("Subscribing User " + subscribingUser +
                            " must have the same instanceId as " +
                            "the CpMessageProvider: " + this, ErrorEx.MAJOR, CpConst.MSG_SUBSCRIPTION_ERROR, null);
    }

    if (serviceUser.getPortOwnerId() == CpConst.EINSS7_ECS_ID)
    {
      throw new CpException("Subscription to ECS in unavailable, because ECS is " +
                            "a standalone process. You can subscribe to ECM instead.",
                            ErrorEx.MINOR, CpConst.MSG_SUBSCRIPTION_ERROR, null);
    }

    // The subscribing user must have added a CpEventListener
    int userId = subscribingUser.getUserId();
    int instanceId = subscribingUser.getInstanceId();
    // The lookup uses both user id and instance id, so a listener added for another instance does
    // not count.
    if(false == m_proxyHandler.isCpEventListener(userId, instanceId))
    {
        throw new CpException("User id:" + userId +
                              " attempting to subscribe on process" +
                              " events, but has" +
                              " not implemented or added " +
                              "CpEventListener", ErrorEx.MAJOR, this, CpConst.MSG_LISTENER_ERR,
                              null);
    }

    CpConfigMethod configMethod = getConfigMethod();
    configMethod.subscribeOnCpProcessEvent(subscribingUser, serviceUser);
  }

  public boolean isConnected(CpMessageUser subscribingUser, CpMessageUser serviceUser)
      throws CpException
  {
    return (m_connector.isConnected(subscribingUser, serviceUser));
  }

  /**
   * Not synchronized, unlike the subscribe call, and it goes to the registry rather than the
   * config method. If no registry has been created yet, a matching instance id does nothing.
   */
  public void unsubscribeOnCpProcessEvent(CpMessageUser subscribingUser,
                                          CpMessageUser serviceUser)
      throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(unsubscribeOnCpProcessEvent)" +
             "\n FROM: " + subscribingUser +
             "\n TO:   " + serviceUser);
    }

    if (subscribingUser.getInstanceId() != getInstanceId())
    {
      throw new CpException("subscribingUser must have the same instanceId as " +
                            "the CpMessageProvider, subscribingUser:" + subscribingUser
                            + ", provider:" + this, ErrorEx.MAJOR,
                            CpConst.MSG_ERR, null);
    }
    else if (m_cpRegistry != null)
    {
      m_cpRegistry.unsubscribeOnCpProcessEvent(subscribingUser, serviceUser);
    }
  }

  /**
   * While closing or closed the timer is dropped with only a log line instead of an exception.
   * Otherwise the timer's user id and instance id must belong to a registered event listener, or a
   * MAJOR `CpException` with `MSG_LISTENER_ERR` is thrown.
   */
  public void startCpTimer(CpTimer timer) throws CpException
  {
    synchronized(m_closeMutex)
    {
      if (m_providerState == ProviderState.ISCLOSING ||
          m_providerState == ProviderState.CLOSED)
      {
        if (LogConst.PROVIDER_LOG_ON)
        {
          IPCLOG("(startCpTimer) " +
                 "provider's state isn't READY, " + timer + " won't be started.");
        }
        return;
      }
    }
    int userId = timer.getUserId();
    int instanceId = timer.getInstanceId();
    if(false == m_proxyHandler.isCpEventListener(userId, instanceId))
    {
      throw new CpException("User " + ModuleIdConverter.convert(userId) + ":"
                            + instanceId + " is attempting to start "
                            + timer + ", but has " +
                            "not implemented or added CpEventListener",
                            ErrorEx.MAJOR, this, CpConst.MSG_LISTENER_ERR, null);
    }
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(startCpTimer) " + timer);
    }

    m_timerFunction.addTimer(timer);
  }

  /**
   * Returns silently while closing or closed, since `close` stops the whole timer manager.
   */
  public void cancelCpTimer(CpTimer timer) throws CpException
  {
    synchronized(m_closeMutex)
    {
      if (m_providerState == ProviderState.ISCLOSING ||
          m_providerState == ProviderState.CLOSED)
      {
        return; // close stopped every timer
      }
    }
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(cancelCpTimer) " + timer);
    }

    m_timerFunction.removeTimer(timer);
  }

  /**
   * Only the CLOSED state triggers `rollBackClose`, which recreates the handlers before this
   * listener is added to them.
   */
  public synchronized void addCpMessageListener(CpMessageListener messageListener)
      throws CpException
  {
    if (m_providerState == ProviderState.CLOSED)
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(addCpMessageListener) provider is closed - rollback!");

      rollBackClose();
    }

    int userId = messageListener.getUserIdent();
    // With CP manager configuration and an existing registry, only the CP manager client id may
    // still add a listener; others get a WARNING exception. After a rollback the registry is null
    // because `close` cleared it, so this check passes.
    if (m_providerData.getConfigMethod() == CpProviderData.CONFIG_CPMGR &&
        m_cpRegistry != null &&
        userId != CpConst.CPMGR_CLIENT_ID)
    {
      throw new CpException(
        "Not allowed to add listener once connected to CP manager",
                            ErrorEx.WARNING, this, CpConst.MSG_LISTENER_ERR, null);
    }

    // The listener is registered first, then a queue thread is created for the same user id,
    // stored in the queue handler and started from there.
    m_proxyHandler.addLocalListener(messageListener);

    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(addCpMessageListener) added listener for "
             + ModuleIdConverter.convert(userId));
    }

    CpQueueThread queueThread = m_queueHandler.createQueueThread(userId);
    m_queueHandler.setLocalThread(userId, queueThread);
    m_queueHandler.getLocalThread(userId).startQueueThread();

    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(addCpMessageListener) New queue thread started for "
             + ModuleIdConverter.convert(userId));
    }
  }

  /**
   * The state check and the move to ISCLOSING happen under `m_closeMutex`, so only one caller
   * proceeds and any later or concurrent call returns at once. Resources are then released:
   * timers, registry, config method, connectors, server manager, log daemon manager, log protocol
   * registration, error listener, listeners and queue threads. The state becomes CLOSED last.
   */
  public void close()
  {
    synchronized (m_closeMutex)
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(close) provider in state: " +
               ProviderState.STATE_NAME[m_providerState]);

      if (m_providerState == ProviderState.ISCLOSING ||
          m_providerState == ProviderState.CLOSED)
      {
        if (LogConst.PROVIDER_LOG_ON)
          IPCLOG("(close) provider already closed! return.");

        return;
      }

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(close) close provider. change state to IS_CLOSING!");

      m_providerState = ProviderState.ISCLOSING;
    }

    // The timer manager always exists here because both `initialize` and `rollBackClose` create
    // and start it.
    m_timerFunction.stop();
    m_timerFunction = null;

    if (m_cpRegistry != null)
    {
      m_cpRegistry.close();
      m_cpRegistry = null;
    }

    if (m_configMethod != null)
    {
      m_configMethod.close();
      m_configMethod = null;
    }

    m_connector.close();
    m_connector = null;

    if (m_serverConnector != null)
    {
      m_serverConnector.close();
      m_serverConnector = null;
    }

    // The server manager is closed without `removeProvider`, unlike in
    // `deactivateServerFunctionality`. A failure is reported to the `ErrorHandler` instead of
    // thrown, so the rest of `close` still runs.
    if (m_isServerActivated)
    {
      try
      {
        m_serverManager.close();
      }
      catch (CpException e)
      {
        ErrorHandler.getInstance().reportError(e);
      }
      finally
      {
        m_serverManager = null;
      }
    }

    // Errors from the log daemon manager are only reported, for the same reason.
    if (CpLogDaemonManager.isLogDaemonManagementEnabled())
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(close) deactivate log daemon manager.");

      try
      {
        deactivateLogDaemonManager();
      }
      catch (CpException e)
      {
        ErrorHandler.getInstance().reportError(e);
      }

    }

    // `rollBackClose` re-adds this provider through `reAddProvider` on the same manager.
    CpLogProtocolManager.getInstance().removeProvider(this);
    m_errorListener.stop();
    ErrorHandler.getInstance().removeErrorListener(m_errorListener);
    m_errorListener = null;

    m_proxyHandler.removeAllListeners();
    m_proxyHandler = null;

    m_queueHandler.removeAllQueueThreads();
    m_queueHandler = null;

    // Written outside the mutex; between the ISCLOSING write and this line, the state-guarded
    // methods already return early.
    m_providerState = ProviderState.CLOSED;

    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG(
          "\n===================================================\n" +
          "(close) provider is closed. All resources released." +
          "\n===================================================\n");
    }
  }

  /**
   * `waitTime` and `retryTime` go to the connector unchanged; this provider does not interpret
   * them.
   */
  public void connectUsers(CpMessageUser fromUser, CpMessageUser toUser, long waitTime,
                           long retryTime) throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(connectUsers) Repeated connect " +
             " waitTime:" + waitTime + ", retryTime:" + retryTime);

    m_connector.connectUsers(fromUser, toUser, waitTime, retryTime);
  }

  /**
   * Unlike the overload above, this one takes no wait or retry arguments and can pass
   * `UnknownHostException` from the connector to the caller.
   */
  public void connectUsers(CpMessageUser fromUser, CpMessageUser toUser) throws
      CpException, UnknownHostException
  {
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(connectUsers) " + "\n FROM: " + fromUser + "\n TO:   " + toUser);
    }

    m_connector.connectUsers(fromUser, toUser);
  }

  /**
   * Delegates with `delayed` set to true.
   */
  public void disconnectUsers(CpMessageUser fromUser, CpMessageUser toUser) throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(disconnectUsers) delayed disconnect. " +
             "\n FROM: " + fromUser +
             "\n TO:   " + toUser);
    }

    this.disconnectUsers(fromUser, toUser, true);
  }

  /**
   * Logs under `CONN_LOG_ON`, not the provider log flag used by the overload above.
   */
  public void disconnectUsers(CpMessageUser fromUser, CpMessageUser toUser, boolean delayed) throws CpException
  {
    if(LogConst.CONN_LOG_ON)
    {
      IPCLOG("(disconnectUsers) " + (delayed ? "delayed" : "not delayed") +
             " disconnect " +
             "\n FROM: " + fromUser +
             "\n TO:   " + toUser);
    }
    this.m_connector.disconnectUsers(fromUser, toUser, delayed);
  }

  public SortedSet findAllUsers() throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(findAllUsers)... ");

    return getConfigMethod().findAllUsers();
  }

  /**
   * Passes -1 as the instance id; `findUser` ignores the instance id for local lookups.
   */
  public CpMessageUser findLocalUser(int userId) throws CpException
  {
    return findUser(userId, -1, true);
  }

  /**
   * Synchronized on the provider, unlike `findLocalUser`.
   */
  public synchronized CpMessageUser findRemoteUser(int userId, int instanceId) throws CpException
  {
    return findUser(userId, instanceId, false);
  }

  /**
   * Only a `BufferedLogProtocol` has a circular buffer to flush; for any other log protocol this
   * does nothing.
   */
  public void logCircularBuffer() throws CpException
  {
    CpLogProtocol logProtocol = m_providerData.getCpLogProtocol();
    if (logProtocol instanceof BufferedLogProtocol)
    {
      ( (BufferedLogProtocol) logProtocol).fireCircularBuffer(m_providerId);
    }
  }

  /**
   * Every `IPCLOG` line ends up here, with the provider id as its source tag.
   */
  public void logInformation(Object information) throws CpException
  {
    CpLogProtocol logProtocol = m_providerData.getCpLogProtocol();
    logProtocol.log(information, m_providerId);
  }

  /**
   * Removes the listener from the proxy handler only; the user's queue thread is not removed here.
   */
  public synchronized void removeCpMessageListener(CpMessageListener messageListener)
      throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(removeCpMessageListener) " + messageListener);

    m_proxyHandler.removeListener(messageListener);
  }

  /**
   * The command is queued on the current error listener, which `addErrorListener` replaces on
   * rollback.
   */
  public void enqueueCpUserErrorCommand(CpUserErrorCommand command)
  {
    m_errorListener.addUserCommand(command);
  }

  /**
   * Always asks for a copy; the two-argument overload lets the caller choose.
   */
  public final void sendMessage(CpMessage message) throws CpException
  {
    this.sendMessage(message, true);
  }

  /**
   * The casts require a `CpMessageImpl`. Marking the message as sent makes `sendMessageInternal`
   * skip its meta-data stripping, and `prepareMessage` runs before any validation.
   */
  public void sendMessage(CpMessage message, boolean makeCopy) throws CpException
  {
    // Set sender info according to the current provider.
    ((CpMessageImpl) message).setSInstanceId(this.getInstanceId());
    ((CpMessageImpl) message).setRInstanceId(((CpMessageImpl)message).getRemoteInstanceId());
    ( ( (CpMessageImpl) message)).setIsMsgSent(true);
    ((CpMessageImpl) message).prepareMessage();

    sendMessageInternal(message, makeCopy);
  }

  /**
   * Once a system property has pinned the trace setting, calls are logged and ignored.
   */
  public synchronized void setCpMessageTrace(boolean messageTrace)
  {
    if (m_logSettingOverride)
    {
      if (LogConst.PROVIDER_LOG_ON)
      {
        IPCLOG("(setCpMessageTrace) keep system property settings. " +
               "Currect flag value: " + m_cpMessageTrace);
      }
      return;
    }

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(setCpMessageTrace) " + this.m_cpMessageTrace + "-->" + messageTrace);

    this.m_cpMessageTrace = messageTrace;
  }

  /**
   * Forwarded to the current log protocol unless the system property override is set.
   */
  public synchronized void setTraceType(int traceType)
  {
    if(m_logSettingOverride)
    {
      return;
    }

    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(setTraceType) " + traceType);
    }

    m_providerData.getCpLogProtocol().setTraceType(traceType);
  }

  /**
   * Appends the converted port owner id and the instance id to `Object.toString`.
   * `initializeProviderId` relies on this text starting with the class name plus one separator
   * character.
   */
  public String toString()
  {
    int portOwnerId = getPortOwnerId();
    int instanceId = getInstanceId();

    return super.toString() +
        "_" + ModuleIdConverter.convert(portOwnerId) + "_" + instanceId;
  }

  /**
   * Read through the provider data's port owner on every call, so replacing the port owner in the
   * data changes the result.
   */
  public int getInstanceId()
  {
    return m_providerData.getCpPortOwner().getInstanceId();
  }

  public int getPortOwnerId()
  {
    return m_providerData.getCpPortOwner().getPortOwnerId();
  }

  public CpPortOwner getPortOwner()
  {
    return m_providerData.getCpPortOwner();
  }

  public String getProviderName()
  {
    return m_providerId;
  }

  public void setProviderName(String providerId)
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(setProviderName) " + providerId);

    m_providerId = providerId;
  }

  public int getPseudoId()
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getPseudoId) " + m_pseudoId);

    return m_pseudoId;
  }

  public String getLogDir()
  {
    String logDir = m_providerData.getCpLogProtocol().getLogDir();

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getLogDir) " + logDir);

    return logDir;
  }

  public int getMaxCpMessageSize()
  {
    int bufSize = m_providerData.getMsgBufferSize();

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getMaxCpMessageSize) " + bufSize);

    return bufSize;
  }

  /**
   * Creates an empty registry through `getCpRegistry` if none exists yet.
   */
  public int getSendBufSize() throws CpException
  {
    CpRegistry cpRegistry = getCpRegistry();
    int bufSize = cpRegistry.getSendBufSize();

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getSendBufSize) " + bufSize);

    return bufSize;
  }

  public int getReadBufSize() throws CpException
  {
    CpRegistry cpRegistry = getCpRegistry();
    int bufSize = cpRegistry.getReadBufSize();

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getReadBufSize) " + bufSize);

    return bufSize;
  }

  public int getMaxQueueSize()
  {
    int queueSize = m_providerData.getQueueSize();

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getMaxQueueSize) " + queueSize);

    return queueSize;
  }

  /**
   * Forwarded to the connector, which `close` sets to null.
   */
  public void setDisconnectWait(long waitTime)
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(setDisconnectWait) " + waitTime + " ms.");

    m_connector.setDisconnectWait(waitTime);
  }

  public CpAddress[] getHostAddrs()
  {
    return m_hostAddrs;
  }

  public boolean isOverrided()
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(getOverrided) " + m_isOverrided);

    return m_isOverrided;
  }

  /**
   * Matches `hashCode`, which uses the same two fields, so equal providers always hash alike.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (obj == null)
    {
      return false;
    }

    if (! (obj instanceof CpMessageProvider))
    {
      return false;
    }

    CpMessageProvider comparedProvider = (CpMessageProvider) obj;
    return (comparedProvider.getInstanceId() == this.getInstanceId() &&
            comparedProvider.getPortOwnerId() == this.getPortOwnerId());
  }

  /**
   * For example, port owner 5 and instance 2 give 31 * (31 * 1 + 5) + 2 = 31 * 36 + 2 = 1118.
   */
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + getPortOwnerId();
    result = prime * result + getInstanceId();
    return result;
  }

  public CpProviderData getProviderData()
  {
    return m_providerData;
  }

  /**
   * These package accessors return null after `close` until a rollback recreates the objects.
   */
  ProxyHandler getProxyHandler()
  {
    return m_proxyHandler;
  }

  QueueHandler getQueueHandler()
  {
    return m_queueHandler;
  }

  CpConnector getConnector()
  {
    return m_connector;
  }

  /**
   * Lazy and unlocked. `close` and `processCpManagerCloseEvent` clear the field, so the next call
   * builds a fresh config method through the factory.
   */
  CpConfigMethod getConfigMethod() throws CpException
  {
    if (m_configMethod == null)
    {
      m_configMethod = ConfigMethodFactory.create(this);
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(getConfigMethod) initialized: " + m_configMethod);
    }

    return m_configMethod;
  }

  /**
   * Lazy creation here and replacement through `setCpRegistry` both write the same field; `close`
   * closes it and sets it to null.
   */
  CpRegistry getCpRegistry()
  {
    if (m_cpRegistry == null)
    {
      m_cpRegistry = new CpRegistry();
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(getCpRegistry) new registry initialized: " + m_cpRegistry);
    }

    return m_cpRegistry;
  }

  void setCpRegistry(CpRegistry cpRegistry)
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(setCpRegistry) " + cpRegistry);

    m_cpRegistry = cpRegistry;
  }

  void setOverrided(boolean isOverrided)
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(setOverrided) " + isOverrided);

    m_isOverrided = isOverrided;
  }

  /**
   * A `LogDaemonException` becomes a MINOR `CpException`. If initialization succeeds but getting
   * the logger fails, `m_logDaemonManager` is already set while `m_jcpLogger` keeps its previous
   * value.
   */
  void activateLogDaemonManager(CpAddress logDaemonManagerAddress) throws CpException
  {
    try
    {
      m_logDaemonManager = CpLogDaemonManager.initialize(logDaemonManagerAddress,
          this);

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(initializeLogging) " + m_logDaemonManager);

      m_jcpLogger = m_logDaemonManager.getSimpleLogger("JCP", this);

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(initializeLogging) " + m_jcpLogger);
    }
    catch (LogDaemonException e)
    {
      throw new CpException("Failed to initialize LOGD manager",
                            ErrorEx.MINOR,
                            CpConst.MSG_ERR, e);
    }

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(activateLogDaemonManager) finished.");
  }

  /**
   * The flag is set only after the server threads start, so a failure there leaves it false while
   * `m_serverManager` already holds the new manager. A second activation without deactivation
   * throws a MAJOR exception.
   */
  void activateServerFunctionality(int[] serverThreadNumbers) throws CpException
  {
    if (!m_isServerActivated)
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(activateServerFunctionality) starting...");

      m_serverManager = CpServerManager.create(this, serverThreadNumbers);
      m_serverManager.activateServerThreads();
      m_isServerActivated = true;

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(activateServerFunctionality) server manager activated \n" + m_serverManager);
    }
    else
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(activateServerFunctionality) Failed to activate. It's already activated!");

      throw new CpException("Failed to activate server second time. It's" +
                            " must be stopped before new activation attempt.",
                            ErrorEx.MAJOR, CpConst.MSG_ERR, null);
    }
  }

  boolean isServerActivated()
  {
    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(isServerActivated) " + m_isServerActivated);

    return m_isServerActivated;
  }

  /**
   * The provider is removed from the server manager before the manager is closed. When nothing is
   * active, this only logs and throws nothing.
   */
  void deactivateServerFunctionality() throws CpException
  {
    if (m_isServerActivated)
    {
      m_jcpLogger.debugHiTrace("Deactivate server functionality.");

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(deactivateServerFunctionality)...");

      m_serverManager.removeProvider(this);
      m_serverManager.close();
      m_serverManager = null;
      m_isServerActivated = false;
      m_jcpLogger.debugHiTrace("Server functionality deactivated.");

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(deactivateServerFunctionality) done.");
    }
    else
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(deactivateServerFunctionality) Failed to deactivate server!"+
               " It's was not started or is already stopped!");
    }
  }

  CpServerManager getServerManager()
  {
    return m_serverManager;
  }

  /**
   * Read without `m_closeMutex`, so a concurrent close may not be visible yet.
   */
  int getProviderStateId()
  {
    return m_providerState;
  }

  /**
   * ISCLOSING counts as closed, the same rule the guarded public methods use.
   */
  boolean isClosed()
  {
    synchronized(m_closeMutex)
    {
      if (m_providerState == ProviderState.ISCLOSING ||
          m_providerState == ProviderState.CLOSED)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The connector is created at most once under `m_serverLock`; the status code comes back from it
   * unchanged.
   */
  int addServerConnection(CpMessageUser clientUser, CpMessageUser serverUser,
                          CpTransport cpTransport)
      throws CpException
  {
    if (LogConst.CONN_LOG_ON)
    {
      IPCLOG("(addServerConnection) " +
             "\n Transport: " + cpTransport +
             "\n TO:   " + serverUser +
             "\n FROM: " + clientUser);
    }

    synchronized (m_serverLock)
    {
      if (m_serverConnector == null)
      {
        m_serverConnector = new CpServerConnector(this);
        if (LogConst.CONN_LOG_ON)
          IPCLOG("(addServerConnection) connection handler initialized: " + m_serverConnector);
      }
    }

    int status = m_serverConnector.addServerConnection(clientUser, serverUser, cpTransport);

    if (LogConst.CONN_LOG_ON)
      IPCLOG("(addServerConnection) return connection status " + status);

    return status;
  }

  /**
   * Throws if no server connection was ever added, and also after `close` has cleared the server
   * connector.
   */
  void removeServerConnection(CpMessageUser clientUser, CpMessageUser serverUser)
      throws CpException
  {
    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(removeServerConnection) " +
             "\n TO:  " + clientUser +
             "\n FROM: " + serverUser);
    }

    synchronized (m_serverLock)
    {
      if (m_serverConnector == null)
      {
        throw new CpException("No server connection added",
                              ErrorEx.MAJOR, CpConst.MSG_ERR, null);
      }
    }
    m_serverConnector.removeServerConnection(clientUser, serverUser);
  }

  /**
   * The registry decides per local and remote port owner pair whether heartbeats apply. The server
   * user takes the port owner id as its user id, and `getHeartbeatCtrl` throws
   * `IllegalStateException` if no controller was set.
   */
  void activateHeartbeat(CpPortOwner serverPO) throws CpException
  {
    boolean isHbOn = isHbOn(serverPO);

    if (isHbOn)
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(activateHeartbeat) for " + serverPO);

      int portOwnerId = serverPO.getPortOwnerId();
      CpMessageUser serverUser = new CpMessageUser(portOwnerId, serverPO);

      CpHeartbeatCtrl heartbeatCtrl = getHeartbeatCtrl();
      heartbeatCtrl.activate(serverUser);

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(activateHeartbeat) activated for " + serverUser);
    }
    else
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(activateHeartbeat) Heartbearts are disabled for " + serverPO + ". Nothing to activate.");
    }

  }

  /**
   * Builds the same server user as `activateHeartbeat`, then deactivates it before removing it
   * from the controller.
   */
  void deactivateHeartbeat(CpPortOwner serverPO) throws CpException
  {
    boolean isHbOn = isHbOn(serverPO);

    if (isHbOn)
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(deactivateHeartbeat) for " + serverPO);

      CpHeartbeatCtrl heartbeatCtrl = getHeartbeatCtrl();

      int portOwnerId = serverPO.getPortOwnerId();
      CpMessageUser serverUser = new CpMessageUser(portOwnerId, serverPO);

      heartbeatCtrl.deactivate(serverUser);
      heartbeatCtrl.removeUser(serverUser);

      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(deactivateHeartbeat) deactivated for " + serverUser);

    }
    else
    {
      if (LogConst.PROVIDER_LOG_ON)
        IPCLOG("(deactivateHeartbeat) Heartbearts are disabled for " + serverPO + ". Nothing to deactivate.");
    }

  }

  void setHostAddrs(CpAddress[] hostAddrs)
  {
    m_hostAddrs = hostAddrs;
  }

  /**
   * `setHeartbeatCtrl` must run before any heartbeat activation or deactivation.
   */
  CpHeartbeatCtrl getHeartbeatCtrl()
  {
    if (m_heartbeatCtrl == null)
    {
      throw new IllegalStateException( "Called too early. " +
                                       "Heartbeat controller isn't initialized!" );
    }

    return m_heartbeatCtrl;
  }

  void setHeartbeatCtrl(CpHeartbeatCtrl heartbeatCtrl) throws CpException
  {
    m_heartbeatCtrl = heartbeatCtrl;

    if (LogConst.LOG_ON)
      IPCLOG("(setHeartbeatCtrl) heartbeat controller configured: " + m_heartbeatCtrl);
  }

  /**
   * The checks read the original message while the later steps work on its duplicate `msg`, so
   * stripping meta data and resizing never change the caller's object.
   */
  void sendMessageInternal(CpMessage message, boolean makeCopy) throws CpException
  {

    CpMessage msg = message.duplicateBySize();

    // Sender and receiver must both lie in 0 to `MAX_ID_NR - 1`; for example, a receiver equal to
    // `MAX_ID_NR` is rejected.
    if ( ((CpMessageImpl) message).getSender() < 0 ||
        ((CpMessageImpl) message).getReceiver() < 0 ||
        ((CpMessageImpl) message).getReceiver() >= CpConst.MAX_ID_NR ||
        ((CpMessageImpl) message).getSender() >= CpConst.MAX_ID_NR)
    {

      throw new CpException("Sender or receiver value not permitted!" +
                            ( (CpMessageImpl) msg).getReceiver() + ". Message = " + msg,
                            ErrorEx.MAJOR, msg, CpConst.MSG_QUEUE_NOT_OPEN, null);

    }

    int receiver = ((CpMessageImpl) msg).getReceiver();
    int remoteInstanceId = ((CpMessageImpl) msg).getRInstanceId();
    // Both the proxy listener and the queue thread are found by receiver id and remote instance
    // id, and the message is refused unless both exist.
    ProxyListener localListener = m_proxyHandler.getProxyListenerWithoutExc(receiver,
                                  remoteInstanceId);

    if (LogConst.MSG_LOG_ON)
      IPCLOG("(sendMessageInternal) found proxy listener: " + localListener);

    CpQueueThread queueThread = m_queueHandler.getProxyThreadWithoutExc(receiver,
                                remoteInstanceId);
    if (LogConst.MSG_LOG_ON)
      IPCLOG("(sendMessageInternal) found proxy thread: " + queueThread);

    if (queueThread == null || localListener == null)
    {
      throw new CpException("Not connected to user:" +
                            ModuleIdConverter.convert(((CpMessageImpl) msg).getReceiver()),
                            ErrorEx.MAJOR, msg, CpConst.MSG_QUEUE_NOT_OPEN, null);
    }

    // Meta data is stripped only for a local proxy listener, `CP_VERSION` above 10, a message not
    // marked sent by `sendMessage`, a sender other than the CP manager, and a size above one byte.
    int msgSize = ((CpMessageImpl) msg).getSize();

    // Only for LocalProxyListener
    if (localListener instanceof LocalProxyListener && CpConst.CP_VERSION > 10 &&
        !((CpMessageImpl) msg).isMsgSent() && // only received messages carry meta data
        ((CpMessageImpl) msg).getSender() != CpConst.CP_MANAGER_ID &&
        msgSize > 1)
    {

      // The last byte holds the meta-data length and the meta data sits just before it. For
      // example, size 10 with last byte 3 puts meta data at indices 6 to 8 and leaves payload 0 to
      // 5, so the new size is 6.
      byte[] data = ((CpMessageImpl) msg).getData();

      // process compacted meta data; the last byte holds its size
      byte metaDataSize = data[msgSize - 1];
      ((CpMessageImpl) msg).setMetaDataSize(metaDataSize);
      // A zero length sets no meta data; only the size byte is dropped.
      if (metaDataSize > 0)
      {
        byte[] metaData = new byte[metaDataSize];
        System.arraycopy(data, msgSize - metaDataSize - 1, metaData, 0, metaDataSize);
        ((CpMessageImpl) msg).setMetaData(metaData);
      }

      // Remove meta data and its size byte
      byte[] dataWithoutSize = new byte[msgSize - metaDataSize - 1];
      // The payload length is `msgSize - metaDataSize - 1`, excluding both the meta data and the
      // size byte.
      System.arraycopy(data, 0, dataWithoutSize, 0, msgSize - metaDataSize - 1);

      ((CpMessageImpl) msg).setData(dataWithoutSize);
      ((CpMessageImpl) msg).setSize(dataWithoutSize.length);

    }

    // If message trace is enabled, log the message
    if (m_cpMessageTrace)
    {
      // The trace is written after stripping, so it shows the payload without meta data.
      String traceInfo = m_providerId + "\n " + queueThread.toString();
      m_providerData.getCpLogProtocol().log(msg, traceInfo, getInstanceId());
    }

    // The size check comes after tracing, so an oversize message is traced and then rejected with
    // `MSG_SIZE_ERROR`.
    int maxMessageSize = getMaxCpMessageSize();
    if ( ((CpMessageImpl) msg).getSize() > maxMessageSize)
    {
      throw new CpException(
        "Message size is too big to send. Max size = " + maxMessageSize + ". Failed message:\n" + msg,
        ErrorEx.MAJOR, msg, CpConst.MSG_SIZE_ERROR, null);
    }

    // `makeCopy` is passed to the queue thread untouched.
    queueThread.sendMsg(msg, makeCopy);
  }

  /**
   * Asks about the incoming queue of this provider's own port owner id.
   */
  boolean isIncomingQueueFull()
  {
    int portOwnerId = this.getPortOwnerId();
    return m_queueHandler.isIncomingQueueFull(portOwnerId);
  }

  /**
   * Its log line is labelled addConnection, not with this method's name.
   */
  boolean isStaticConfReceived()
  {
    if (LogConst.CONN_LOG_ON)
      IPCLOG("(addConnection) Static Configuration received: " + m_isStaticConfigurationReceived);

    return m_isStaticConfigurationReceived;
  }

  void setStaticConfIsReceived(boolean isReceived)
  {
    m_isStaticConfigurationReceived = isReceived;
  }

  /**
   * Skips the queue threads and sends straight through the remote listener found by receiver id
   * alone. When the provider is closed it only logs a warning and still tries to send, and unlike
   * `sendMessage` it neither marks the message sent nor calls `prepareMessage`.
   */
  void sendCpMessageNoQueue(CpMessage message) throws CpException
  {
    if (isClosed() && LogConst.LOG_ON)
    {
      IPCLOG("(sendCpMessageNoQueue) Warning! Provider is closed. " +
             "Meessage won't be sent \n" + message);
    }

    ((CpMessageImpl) message).setSInstanceId(this.getInstanceId());
    ((CpMessageImpl) message).setRInstanceId(((CpMessageImpl)message).getRemoteInstanceId());

    int receiverId = ((CpMessageImpl) message).getReceiver();
    RemoteProxyListener remoteProxyListener = m_proxyHandler.getRemoteListener(receiverId);

    if (remoteProxyListener != null)
    {
      remoteProxyListener.sendMessage(message);
    }
    else
    {
      throw new CpException("Failed to find listener for " + receiverId,
                            ErrorEx.MAJOR, message, 0, null,
                            this);
    }
  }

  /**
   * Clears the config method so that the next `getConfigMethod` call creates a new one.
   */
  synchronized void processCpManagerCloseEvent()
  {
    if (m_configMethod != null)
    {
      m_configMethod.close();
      m_configMethod = null;
    }
  }

  /**
   * The listener and thread lookups both take the event itself; if either is missing, a MAJOR
   * exception with `MSG_QUEUE_NOT_OPEN` is thrown.
   */
  void sendCpProcessEvent(CpProcessEvent event) throws CpException
  {
    ProxyListener localListener = m_proxyHandler.getProxyListener(event);
    CpQueueThread queueThread = m_queueHandler.getProxyThread(event);

    int userIdent = event.getUserId();
    if (queueThread == null || localListener == null)
    {

      if (LogConst.LOG_ON)
        IPCLOG("(sendCpProcessEvent) failed to find listener for " + ModuleIdConverter.convert(userIdent));

      throw new CpException("Not connected to user: " +
                            ModuleIdConverter.convert(userIdent), ErrorEx.MAJOR, event, CpConst.MSG_QUEUE_NOT_OPEN,
                            null);
    }

    queueThread.sendObject(event, true);

    if (LogConst.LOG_ON)
      IPCLOG("(sendCpProcessEvent) event sent to "+ localListener);
  }

  /**
   * Provider data must be stored first because `toString`, the id getters and `IPCLOG` all read
   * it. The provider id is set before logging starts so that log lines carry it.
   */
  private void initialize(CpProviderData providerData) throws CpException
  {
    m_providerData = providerData;

    m_pseudoId = m_randGen.nextInt(256);

    m_proxyHandler = new ProxyHandler(this);
    m_queueHandler = new QueueHandler(this);
    m_connector = new CpConnector(this);

    initializeProviderId();
    initializeLogging();
    addErrorListener();

    // The timer manager starts at once, so timers can be accepted as soon as construction
    // finishes.
    m_timerFunction = new CpTimerManager(new TimeoutReceiver(this, true), this);
    m_timerFunction.start();

    // Each provider registers its own hook. It calls `close` only when `CLOSE_ON_SHUTDOWN` is set,
    // and `close`'s state check makes that a no-op for a provider already closed.
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        if (LogConst.PROVIDER_LOG_ON)
        {
          IPCLOG("(shutdown) JCP terminated! Take care to close a provider " +
                 "from your application to perform a proper cleanup");
        }

        if (CpConst.CLOSE_ON_SHUTDOWN)
        {
          close();
        }
      }
    });

    printConfigurationInfo();
  }

  /**
   * Without the property, the id is the text of `toString` after the runtime class name and one
   * separator. For example, "pkg.Cls@1a2b_X_3" with class name "pkg.Cls" (length 7) keeps
   * "1a2b_X_3" from index 8, and a fixed tag is then put in front.
   */
  private void initializeProviderId()
  {
    String cpProperty = System.getProperty("ericsson.ein.ss7.commonparts.PROPERTY_PROVIDER");
    if (cpProperty != null)
    {
      m_providerId = cpProperty;
    }
    else
    {
      String classname = this.getClass().getName();
      String objectName = this.toString();
      String objIdent = objectName.substring(classname.length() + 1,
                                             objectName.length());
      m_providerId = "R7F_" + objIdent;
    }
  }

  /**
   * Collects every system property whose key contains the given substring; the count header is
   * inserted at the front only when at least one matches.
   */
  private void printConfigurationInfo()
  {
    IPCLOG("(initialize) JCP_VERSION=R7F CP_VERSION=" + CpConst.CP_VERSION);

    // print all system properties containing "com.ericsson.jcp"
    int pcnt = 0;
    StringBuffer psb = new StringBuffer();
    for (Map.Entry entry : System.getProperties().entrySet())
    {
      String k = (String) entry.getKey();
      if (k.indexOf("com.ericsson.jcp") != -1)
      {
        psb.append("\n Property: ");
        psb.append(k);
        psb.append("\n Value:    ");
        psb.append(entry.getValue());
        pcnt++;
      }
    }
    if (pcnt > 0)
    {
      psb.insert(0, "\n\n Number of configured JCP properties: " + pcnt +
                 "\n ---------------------------------------");
      IPCLOG("(initialize) " + psb.toString());
    }

    IPCLOG("(initialize) " + m_providerData);
  }

  /**
   * The log method sets the trace flag first; any method other than the four listed or LOG_OFF
   * leaves it at its current value.
   */
  private void initializeLogging() throws LogDaemonException
  {
    int logMethod = m_providerData.getLogMethod();

    if (logMethod == CpProviderData.LOG_BIN ||
        logMethod == CpProviderData.LOG_TXT ||
        logMethod == CpProviderData.LOG_STDOUT ||
        logMethod == CpProviderData.LOG_BUF)
    {
      setCpMessageTrace(true);
    }
    else if (logMethod == CpProviderData.LOG_OFF)
    {
      setCpMessageTrace(false);
    }

    String jcpLog = System.getProperty( CpConst.PROPERTY_JCP_LOG );

    // Only "bin", "txt", "stdout" and "off" count, and any other value is ignored. The override
    // flag is set after `setCpMessageTrace`, because that method returns early once the flag is
    // true.
    if( jcpLog != null && (jcpLog.equals( "bin" ) || jcpLog.equals( "txt" ) || jcpLog.equals( "stdout" )) )
    {
      setCpMessageTrace( true );
      m_logSettingOverride = true;
    }
    else if( jcpLog != null && jcpLog.equals( "off" ) )
    {
      setCpMessageTrace( false );
      m_logSettingOverride = true;
    }
  }

  /**
   * Goes through `getCpRegistry`, so it creates an empty registry if none exists.
   */
  private boolean isHbOn(CpPortOwner remotePortOwner)
  {
    CpPortOwner localPortOwner = m_providerData.getCpPortOwner();

    return getCpRegistry().isHbOn(localPortOwner.getPortOwnerId(),
                                  localPortOwner.getInstanceId(),
                                  remotePortOwner.getPortOwnerId(),
                                  remotePortOwner.getInstanceId());
  }

  /**
   * For a remote user the instance id is added to the error text as ":instanceId"; a local lookup
   * reports the user id only.
   */
  private CpMessageUser findUser(int userId, int instanceId, boolean isLocal) throws
      CpException
  {
    CpConfigMethod configMethod = getConfigMethod();
    CpMessageUser user = null;

    if (isLocal)
    {
      user = configMethod.findLocalUser(userId);
    }
    else
    {
      user = configMethod.findRemoteUser(userId, instanceId);
    }

    if (user == null)
    {
      String localStr = (isLocal) ? "Local" : "Remote";
      String errMsg = localStr + " user not found for " +
          ModuleIdConverter.convert(userId);
      if (! isLocal)
      {
        errMsg += (":" + instanceId);
      }
      throw new CpException(errMsg, ErrorEx.MAJOR, CpConst.MSG_ERR, null);
    }

    return user;
  }

  /**
   * The manager may be null when tracing is on but no log daemon address was given, and then there
   * is nothing to remove.
   */
  private void deactivateLogDaemonManager() throws CpException
  {
    if (m_logDaemonManager == null) // tracing on, but no LOG_DAEMON address
      return;
    m_logDaemonManager.removeProvider(this);
    m_logDaemonManager = null;
  }

  /**
   * Re-adds the provider to the log protocol manager and stores the returned protocol so logging
   * works again, then restores the objects `initialize` created and sets READY last. The registry,
   * config method and server connector are left to lazy creation, and no shutdown hook is
   * registered again.
   */
  private void rollBackClose() throws CpException
  {
    CpLogProtocolManager logProtocolManager = CpLogProtocolManager.getInstance();
    CpLogProtocol cpLogProtocol = logProtocolManager.reAddProvider(this);

    m_providerData.setCpLogProtocol(cpLogProtocol);
    addErrorListener();
    // what close released, as initialize made it
    m_proxyHandler = new ProxyHandler(this);
    m_queueHandler = new QueueHandler(this);
    m_connector = new CpConnector(this);
    m_isServerActivated = false;
    m_timerFunction = new CpTimerManager(new TimeoutReceiver(this, true), this);
    m_timerFunction.start();
    m_providerState = ProviderState.READY;

    if (LogConst.PROVIDER_LOG_ON)
      IPCLOG("(rollBackClose) finished. provider state changed to READY.");
  }

  /**
   * Stops any previous listener before subscribing a new one, so only one error listener per
   * provider stays registered with the `ErrorHandler`.
   */
  private void addErrorListener()
  {
    if (m_errorListener != null)
    {
      m_errorListener.stop();
    }

    m_errorListener = new CpErrorListener(this);
    ErrorHandler errorHandler = ErrorHandler.getInstance();
    errorHandler.addErrorListener(m_errorListener);

    if (LogConst.PROVIDER_LOG_ON)
    {
      IPCLOG("(addErrorListener) listener added. \n" +
             errorHandler.printSubscriptionInfo());
    }
  }

  /**
   * Prefixes each line with `toString`. A `CpException` from logging is printed to standard error
   * and not rethrown, so a logging failure never aborts the caller.
   */
  private void IPCLOG(String info)
  {
    try
    {
      logInformation(this + ":" + info);
    }
    catch (CpException e)
    {
      e.printStackTrace();
    }
  }

}
