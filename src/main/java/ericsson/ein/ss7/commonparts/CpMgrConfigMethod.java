package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/*****************************************************************************************************/
/**
 * Configuration strategy using the CP-manager.<br>
 * Used when {@link CpProviderData#CONFIG_CPMGR} is set as configuration method.
 */
/*****************************************************************************************************/
public class CpMgrConfigMethod extends ConfigMethod {

	/*	 Class variables
	 * ------------------------------------------------------------------------------*/
	private final int CPMGR_RETRIES = Integer.parseInt(System.getProperty(
			"com.ericsson.jcp_cpmgr_retries", "10"));

	/**
	 * True until activation succeeds. It is set back to true when activation fails and by close(),
	 * so the next call that needs the CP-manager tries again.
	 */
	private volatile boolean m_isCpMgrUnborn = true;

	/*****************************************************************************************************/
	/**
	 * Create a CpMgrConfigMethod.
	 * 
	 * @param provider The CpMessageProvider to use.
	 * @throws CpException if failed to init
	 */
	/*****************************************************************************************************/
	public CpMgrConfigMethod(CpMessageProvider provider) throws CpException {
		super(provider);
	}

	/*****************************************************************************************************/
	/**
	 * Subscribe on process events (CpProcessEvent) between the local message user and the remote
	 * message user, i.e. subscribe on state changes for the remote message user, i.e. between OPEN and
	 * CLOSED.
	 * 
	 * @param localUser The local message user.
	 * @param remoteUser The remote message user.
	 * @throws CpException
	 */
	/*****************************************************************************************************/
	@Override
	public synchronized void subscribeOnCpProcessEvent(CpMessageUser localUser,
			CpMessageUser remoteUser) throws CpException {
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(subscribeOnCpProcessEvent) activate CpManagerClient and subscribe.");
		}
		// Activation comes first, so the provider holds a registry before the base class
		// subscribes.
		activate();
		super.subscribeOnCpProcessEvent(localUser, remoteUser);
	}

	/*****************************************************************************************************/
	/**
	 * Find the local message user.
	 * 
	 * @param userIdent The type identity of the user
	 * @return The message user.
	 */
	/*****************************************************************************************************/
	@Override
	public CpMessageUser findLocalUser(int userIdent) throws CpException {
		CpProviderData provData = m_provider.getProviderData();
		// A new object is made on each call, bound to the provider's current local port owner. The
		// constructor registers it with that owner unless an equal user is already there.
		CpMessageUser cpMessageUser = new CpMessageUser(userIdent, provData.getCpPortOwner());
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(findLocalUser) " + cpMessageUser);
		}
		return cpMessageUser;
	}

	/*****************************************************************************************************/
	/**
	 * Find the remote message user.
	 * 
	 * @param userIdent user type
	 * @param portOwnerId CpPortOwner identity
	 * @return The found message user, throw {@link CpException} otherwise.
	 */
	/*****************************************************************************************************/
	@Override
	public CpMessageUser findRemoteUser(int userIdent, int portOwnerId) throws CpException {
		// findUser goes to the provider's registry, which activation creates and installs.
		activate();
		// Will ask the CpManager for this user
		CpRegistry cpRegistry = m_provider.getCpRegistry();
		CpMessageUser cpMessageUser = cpRegistry.findUser(userIdent, portOwnerId);
		// A null result becomes a MAJOR CpException with MSG_OPEN_FAILED, so callers never receive
		// null from this method.
		if (cpMessageUser == null) {
			throw new CpException("Remote user not found:" + ModuleIdConverter.convert(userIdent) + "_"
					+ portOwnerId, ErrorEx.MAJOR, this, CpConst.MSG_OPEN_FAILED, null);
		}
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(findRemoteUser) " + cpMessageUser);
		}
		return cpMessageUser;
	}

	/*****************************************************************************************************/
	/**
	 * Get the "this" side user.
	 * 
	 * @param toUser The "other" side user for which the "this" side user is to be found.
	 * @return The user or <code>null</code> if it cannot be found.
	 */
	/*****************************************************************************************************/
	@Override
	public CpMessageUser getConnectFromUser(CpMessageUser toUser) throws CpException {
		return findLocalUser(toUser.getUserId());
	}

	/*****************************************************************************************************/
	/**
	 * Get the "other" side user.
	 * 
	 * @param fromUser The "this" side user for which the "other" side user is to be found.
	 * @return The user or <code>null</code> if it cannot be found.
	 */
	/*****************************************************************************************************/
	@Override
	public CpMessageUser getConnectToUser(CpMessageUser fromUser) throws CpException {
		CpMessageUser toUser = null;
		int userIdent = fromUser.getUserId();
		// Here we check whether the other side is SSCOM or a remote CP.
		if (userIdent == CpConst.CP_MANAGER_ID) {
			// It is SSCOM, use the information in fromUser
			toUser = fromUser;
		}
		else {
			toUser = findRemoteUser(userIdent, fromUser.getInstanceId());
		}
		return toUser;
	}

	/*****************************************************************************************************/
	/**
	 * Close this Configuration Method.
	 */
	/*****************************************************************************************************/
	@Override
	public void close() {
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(close) closing...");
		}
		super.close();
		// The flag is reset after the base close, so a later subscribe, find or register call
		// activates again.
		m_isCpMgrUnborn = true;
	}

	/*****************************************************************************************************/
	/**
	 * Register the local administration users to CP-M.
	 */
	/*****************************************************************************************************/
	@Override
	public void registerLocalUsers() throws CpException {
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(registerLocalUsers) activate CpManagerClient.");
		}
		activate();
	}

	/*****************************************************************************************************/
	/**
	 * Configuration Method Init.
	 */
	/*****************************************************************************************************/
	private synchronized void activate() throws CpException {
		if (m_isCpMgrUnborn) {
			// The flag is cleared before the attempt. The method is synchronized, so concurrent
			// callers wait and then see the outcome of this attempt.
			m_isCpMgrUnborn = false;
			try {
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(activate) Activate CpManagerClient.");
				}
				activateCpManagerClient();
			}
			catch (CpException ce) {
				// Restored so that a later call retries instead of assuming an active client.
				m_isCpMgrUnborn = true;
				if (LogConst.CP_MGR_MSG_LOG_ON) {
					IPCLOG("(activate) failed to activate CpManagerClient due to CpException. "
							+ "Server Functionality will be deactivated and resources released.");
				}
				// must shutdown if incoming connections
				m_provider.deactivateServerFunctionality();
				// Rethrown with the same message, severity, context and error code, keeping the
				// original exception as the cause.
				throw new CpException(ce.getMessage(), ce.getSeverity(), ce.getContext(), ce.getError(), ce);
			}
		}
		else {
			if (LogConst.CP_MGR_MSG_LOG_ON) {
				IPCLOG("(activate) CpManagerClient already activated!");
			}

		}
	}

	/*****************************************************************************************************/
	/**
	 * Activate CP-M
	 */
	/*****************************************************************************************************/
	private void activateCpManagerClient() throws CpException {
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(activateCpManagerClient)...");
		}
		// The local users are built first because the client takes them at construction.
		CpMessageUser[] cpLocalUsers = createLocalUserArray();

		CpMessageUser cpManagerUser = m_provider.getProviderData().getRemoteCpManager();
		CpManagerClient cpRegistry = new CpManagerClient(cpManagerUser, cpLocalUsers, m_provider, CPMGR_RETRIES);

		// Register the active registry with the provider
		m_provider.setCpRegistry(cpRegistry);

		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(activateCpManagerClient) new CP registry " + cpRegistry
					+ " created. Connect to CP-M.");
		}

		// The registry is installed before connect is called. On failure it is closed, and the
		// provider's registry and heartbeat controller are cleared before the exception
		// propagates, so no unconnected client stays reachable through the provider.
		try {
			cpRegistry.connect(); // wait for connection to be established
		}
		catch (CpException ce) {
			if (LogConst.CP_MGR_MSG_LOG_ON) {
				IPCLOG("(activateCpManagerClient) connection to CP-M failed.");
			}
			cpRegistry.close();
			cpRegistry = null;
			m_provider.setCpRegistry(null);
			m_provider.setHeartbeatCtrl(null);
			throw ce;
		}
		if (LogConst.CP_MGR_MSG_LOG_ON) {
			IPCLOG("(activateCpManagerClient) successfully activated.");
		}
	}

	/*****************************************************************************************************/
	/**
	 * Get all local admin users
	 * 
	 * @return An array of CPMessageUsers representing all local administration users.
	 */
	/*****************************************************************************************************/
	private CpMessageUser[] createLocalUserArray() throws CpException {
		LocalProxyListener[] localListeners = m_provider.getProxyHandler()
				.getAvailableLocalListeners();

		// There is one entry per listener, each bound to the same local port owner. An empty
		// listener array gives an empty user array.
		CpMessageUser[] localCpMessageUsers = new CpMessageUser[localListeners.length];
		int index = 0;
		for (int i = 0; i < localListeners.length; i++) {
			int userIdent = localListeners[i].getUserIdent();
			CpPortOwner portOwner = m_provider.getProviderData().getCpPortOwner();

			localCpMessageUsers[index++] = new CpMessageUser(userIdent, portOwner);
		}

		return localCpMessageUsers;
	}
}
