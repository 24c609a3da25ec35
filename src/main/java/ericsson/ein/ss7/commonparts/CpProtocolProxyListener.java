/*
 * Keeps one link between this process and a single remote message handler, identified by owner ID
 * and instance, and carries CP messages over it as framed bytes. A client link comes from
 * addConnection: connectUsers runs a PRIVATE_CON_REQ/PRIVATE_CON_CONF handshake, trying candidate
 * addresses in turn, and connect then sets up heartbeat state and a receiver thread. A server link
 * comes from addServerConnection, which uses an already accepted transport and skips the
 * handshake. Both paths end in finishConnection. After that, sendMessage frames each message in
 * convertCpMessageToBytes and writes it under m_transportLock. close tells the peer it is leaving,
 * then tears down heartbeats, the receiver and the transport in that order.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorHandler;
import ericsson.ein.ss7.commonparts.event.CpPrimitiveId;
import ericsson.ein.ss7.commonparts.event.PrivateConConf;
import ericsson.ein.ss7.commonparts.event.PrivateConReq;
import ericsson.ein.ss7.commonparts.event.PrivateConReqAndConfig;
import ericsson.ein.ss7.commonparts.featuremanager.CpFeatureManager;
import ericsson.ein.ss7.commonparts.param.PrivateConAction;
import ericsson.ein.ss7.commonparts.param.PrivateConStatus;
import ericsson.ein.ss7.commonparts.transport.CpTransport;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CpProtocolProxyListener extends RemoteProxyListener implements
		CpConfigListener {

	private final CpMessageProvider m_provider;

	/**
	 * Created on each connection and passed the input stream and heartbeat state when it is built;
	 * close stops it and sets it to null.
	 */
	private CpReceiver m_cpReceiver;
	/**
	 * Starts true and becomes false only in finishConnection; volatile so the receiver and
	 * heartbeat threads see state changes made by the connecting or closing thread.
	 */
	private volatile boolean m_isClosed = true;
	private volatile boolean m_isConnected = false;

	/**
	 * Set by the server path or by each handshake attempt; destroyTransport and
	 * handleConnectionError set it back to null, and its being non-null is what blocks a second
	 * setup.
	 */
	private CpTransport m_cpTransport = null;

	/**
	 * Guards the transport and both streams, so a write in sendMessage or a release in close
	 * cannot overlap destroyTransport setting them to null.
	 */
	private final Object m_transportLock = new Object();

	/**
	 * Buffered, so every write must be followed by flush for bytes to reach the transport.
	 */
	private DataOutputStream m_dos;

	private DataInputStream m_dis;

	/**
	 * Fixed per proxy; sendHeartbeat rejects any target owner that differs from it.
	 */
	private final int m_remoteOwnerId;
	private final int m_remoteInstanceId;
	private CpHeartbeatState m_hbState;
	private CpHeartbeatCtrl m_heartbeatCtrl;

	/**
	 * Copy of the remote user whose user ID is replaced by its port owner ID, so it stands for the
	 * remote owner process in heartbeat control and error reports.
	 */
	private CpMessageUser m_rOwnerUser;
	/**
	 * Stays -1 until a connection records the local port owner; convertCpMessageToBytes then uses
	 * it in place of the CP manager client sender ID.
	 */
	private int m_localPortOwnerId = -1;

	/**
	 * Stays 0 until a handshake ends with the CONTINUE action, which stores the peer's CP version
	 * here.
	 */
	private int m_remoteCPversion = 0;

	/**
	 * Construct CP proxy for remote
	 * 
	 * @param provider
	 *            provider for MessageHandlers
	 * @param remoteOwnerId
	 *            ID of remote MessageHandler
	 * @param remoteInstanceId
	 *            instance of remote MessageHandler
	 */
	public CpProtocolProxyListener(CpMessageProvider provider,
			int remoteOwnerId, int remoteInstanceId) throws CpException {
		this.m_provider = provider;
		this.m_remoteOwnerId = remoteOwnerId;
		// A proxy to the CP manager registers for configuration updates at once, so
		// onConfigChanged can apply the static configuration when it arrives.
		if (m_remoteOwnerId == CpConst.CP_MANAGER_ID) {
			m_provider.getCpRegistry().setConfigListener(this);
		}
		this.m_remoteInstanceId = remoteInstanceId;
	}

	/**
	 * Create server connection
	 * 
	 * @param clientUser
	 *            user from remote side
	 * @param serverUser
	 *            user from server side
	 * @param cpTransport
	 *            CpTransport to be used for communication
	 */
	public void addServerConnection(CpMessageUser clientUser,
			CpMessageUser serverUser, CpTransport cpTransport)
			throws CpException {
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(addServerConnection) \n\n client: " + clientUser
					+ "\n server: " + serverUser + "\n transport: "
					+ cpTransport);
		}

		// Any transport already attached, whether from a handshake or an earlier server setup,
		// makes this proxy unusable for a new server connection.
		if (m_cpTransport != null) {
			throw new CpException(
					"Failed to setup "
							+ cpTransport
							+ " for server connection! Proxy is used for "
							+ "another connection: " + m_rOwnerUser,
					ErrorEx.MAJOR,
					CpConst.MSG_ALREADY_CONNECTED, null);
		}

		// If the new connection is to the same mp_remote_owner,
		// we shall not send PRIVATE_CON_REQ beause it is already done.
		// Hence we only need to send the heartbeat for the new connection.

		if (!m_isClosed) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addServerConnection) proxy is open. Send HB instead.");
			}
			// Send heartbeat.
			sendHeartbeat(serverUser.getPortOwnerId(),
					clientUser.getUserId(), clientUser.getPortOwnerId());
		} else {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addServerConnection) proxy is closed. Initialize connection.");
			}

			// Both IDs must be set before initHeartbeats and createReceiver, which both use
			// m_rOwnerUser.
			m_localPortOwnerId = serverUser.getPortOwnerId();
			// The clone keeps the caller's user unchanged while the stored copy is rekeyed to the
			// remote port owner ID.
			m_rOwnerUser = (CpMessageUser) clientUser.clone();
			m_rOwnerUser.setUserId(clientUser.getPortOwnerId());

			this.m_cpTransport = cpTransport;

			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addServerConnection) save transport " + cpTransport
						+ " and initialized input and output streams.");
			}
			try {
				// Streams wrap the accepted transport directly; unlike the client path, no
				// PRIVATE_CON_REQ is sent here.
				m_dos = new DataOutputStream(new BufferedOutputStream(
						this.m_cpTransport.getOutputStream()));
				m_dis = new DataInputStream(new BufferedInputStream(
						m_cpTransport.getInputStream()));
			} catch (IOException e) {
				if (LogConst.CONN_LOG_ON) {
					IPCLOG("(addServerConnection) Failed to initialize streams for "
							+ m_cpTransport
							+ "\n."
							+ Tools.getStackTrace(e));
				}
				throw new CpException("Failed to initialize streams for "
						+ this.m_cpTransport,
						ErrorEx.MAJOR,
						CpConst.MSG_BROKEN_CONNECTION, e);
			}

			// Heartbeat state must exist before createReceiver, whose constructor takes m_hbState.
			initHeartbeats();
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addServerConnection) heartbeats initialized.");
			}
			createReceiver();

			m_cpReceiver.startReceive();
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addConnection) started receiver: " + m_cpReceiver);
			}
			finishConnection();
		}
	}

	@Override
	public void removeServerConnection(CpMessageUser clientUser,
			CpMessageUser serverUser) throws CpException {
		removeConnection(serverUser, clientUser, true);
	}

	@Override
	public void addConnection(CpMessageUser localUser,
			CpMessageUser remoteUser, boolean isServerUser) throws CpException {
		// Server-side users are only set up through addServerConnection, which takes an accepted
		// transport.
		if (isServerUser) {
			throw new UnsupportedOperationException(
					"Use server functionality to create this connection!");
		}

		// If the new connection is to the same mp_remote_owner,
		// we shall not send PRIVATE_CON_REQ beause it is already done.
		// Hence we only need to send the heartbeat for the new connection.

		if (!m_isClosed) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addConnection) Trying to  establish additional new connection "
						+ "for this proxy. From "
						+ localUser
						+ " to "
						+ remoteUser
						+ ". Only heartbeat will be sent.");
			}
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addConnection) Connection to " + m_rOwnerUser
						+ " has been already established");
			}

			// An extra user on an open link only re-activates heartbeats for the existing owner
			// and announces itself with a heartbeat; no new handshake or transport is made.
			m_provider.activateHeartbeat(m_rOwnerUser.getPortOwner());
			sendHeartbeat(localUser.getPortOwnerId(), remoteUser.getUserId(),
					remoteUser.getPortOwnerId());
			return;
		}

		m_localPortOwnerId = localUser.getPortOwnerId();

		m_rOwnerUser = (CpMessageUser) remoteUser.clone();
		m_rOwnerUser.setUserId(remoteUser.getPortOwnerId());

		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(addConnection) Create first connection\n FROM: "
					+ localUser + "\n TO:   " + remoteUser);
		}
		// Runs the handshake over the controller's candidate addresses and throws if none
		// succeeds, so code after it runs only with a connected transport and streams.
		connectUsers(localUser, remoteUser);

		if (m_remoteOwnerId == CpConst.CP_MANAGER_ID) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addConnection) initial connection to "
						+ "CP-M is done. Proceed next steps.");
			}
			// A link to the CP manager installs a new heartbeat controller at the default rate
			// before connect, because initHeartbeats reads the controller from the provider;
			// onConfigChanged later sets the configured rate.
			int hbRate = CpHeartbeatCtrl.DEFAULT_HB_RATE;
			if (LogConst.LOG_ON) {
				IPCLOG("(getHeartbeatCtrl) initialize heartbeat controller with "
						+ "default HBRATE " + hbRate);
			}
			CpHeartbeatCtrl ctrl = new CpHeartbeatCtrl(m_provider, hbRate);
			m_provider.setHeartbeatCtrl(ctrl);
		} else {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(addConnection) initial connection to "
						+ this.m_remoteOwnerId
						+ "is done. Proceed next steps.");
			}
		}
		connect();
	}

	/**
	 * Shared tail of the client path: heartbeat state, then receiver, then state flags, in the
	 * order the receiver constructor needs.
	 */
	private void connect() throws CpException {
		initHeartbeats();
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(connect) initialized " + m_hbState);
		}
		createReceiver();

		m_cpReceiver.startReceive();
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(connect) initialized and started " + m_cpReceiver);
		}
		finishConnection();
	}

	/**
	 * Configuration listener part
	 */

	@Override
	public void onConfigChanged(CpRegistry configuration) throws CpException {
		// Marking the static configuration as received lets later finishConnection calls activate
		// heartbeats at once.
		m_provider.setStaticConfIsReceived(true);
		// Update MaxSize
		int maxSize = m_provider.getMaxCpMessageSize();
		// Requires that connect has already created the receiver and heartbeat state; a new
		// maximum message size is pushed only when it differs from the receiver's current one.
		if (m_cpReceiver.getMaxSize() != maxSize) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(onConfigChanged) set new max size value " + maxSize
						+ " for " + m_cpReceiver);
			}
			m_cpReceiver.updateMaxSize(maxSize);
		}
		// update heartbeat settings
		CpHeartbeatCtrl heartbeatCtrl = m_provider.getHeartbeatCtrl();
		// Rate and HBLOST come from the registry that delivered the configuration; the rate is set
		// on the shared controller, while HBLOST only affects this proxy's state.
		int hbRate = m_provider.getCpRegistry().getHbRate();
		if (hbRate != heartbeatCtrl.getHbRate()) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(onConfigChanged) update HBRATE for heartbeat controller "
						+ heartbeatCtrl.getHbRate() + "->" + hbRate);
			}
			heartbeatCtrl.setHbRate(hbRate);
		}
		int hbLost = m_provider.getCpRegistry().getHbLost();
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(onConfigChanged) update " + m_hbState
					+ ". New HBLOST value " + hbLost);
		}
		m_hbState.setHbLost(hbLost);

		// activate heartbeats and stop listening for configuration
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(onConfigChanged) Static Configuration is received"
					+ "Activate heartbeats for " + m_rOwnerUser.getPortOwner());
		}
		m_provider.activateHeartbeat(m_rOwnerUser.getPortOwner());
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(onConfigChanged) remove config listener.");
		}
		// Clears the registry's listener, so the static configuration is applied only once by this
		// proxy.
		m_provider.getCpRegistry().setConfigListener(null);
	}

	@Override
	public void removeConnection(CpMessageUser fromUser, CpMessageUser toUser,
			boolean isServerUser) throws CpException {
		// Only the connected flag is cleared; the transport, receiver and closed flag stay as they
		// are until close.
		if (m_isConnected) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(removeConnection) from " + fromUser + " to " + toUser);
			}
			m_isConnected = false;
		} else {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(removeConnection) proxy is not connected. "
						+ "nothing to remove!");
			}
		}
	}

	/**
	 * All CP sockets are managed using CpPortOwners so no actions required.
	 */

	@Override
	public boolean isConnectedTo(CpMessageUser cpMessageUser) {
		// Always answers false, as the class comment explains for CP sockets.
		return false;
	}

	@Override
	public boolean isConnectedToOwner(CpMessageUser cpMessageUser) {
		return false;
	}

	@Override
	public void cleanConnectionToOwner(CpPortOwner provider)
			throws CpException {
		// NOTE !!! THIS ACTION HAS NO SENSE IN CASE OF TCP/IP IMPLEMENTATION!
	}

	@Override
	public boolean isConnected() {
		return m_isConnected;
	}

	@Override
	public boolean isClosed() {
		return m_isClosed;
	}

	@Override
	public void close() throws CpException {

		// Repeated calls return early; closing only does work after finishConnection has cleared
		// m_isClosed.
		if (m_isClosed) {
			if (LogConst.LOG_ON) {
				IPCLOG("(close) already closed, return.");
			}
			return;
		} else {
			// The goodbye message is sent while holding the transport lock; Java monitors are
			// reentrant, so a send that reaches sendMessage on this thread takes the lock again
			// without blocking.
			synchronized (m_transportLock) {
				if (m_cpTransport == null || !m_cpTransport.isOpen()) {
					if (LogConst.LOG_ON) {
						IPCLOG("(close) impossible to send PRIVATE_CON_REL due "
								+ "to closed transport");
					}
				} else {
					// During provider shutdown, a link to the CP manager gets an exit-process
					// notice instead of a connection release.
					if (m_provider.getProviderStateId() == ProviderState.ISCLOSING
							&& this.m_remoteOwnerId == CpConst.CP_MANAGER_ID) { // to CP-M ->
																// PRIVATE_CP_CONFIG
																// with
																// PROCESS_EXIT
						if (LogConst.LOG_ON) {
							IPCLOG("(close) send PRIVATE_CP_CONFIG" + " with PROCESS_EXIT");
						}
						sendCpExitProcess();
					} else {
						if (LogConst.LOG_ON) {
							IPCLOG("(close) send PRIVATE_CON_REL");
						}
						sendPrivateConRel();
					}
				}
			}
			if (LogConst.LOG_ON) {
				IPCLOG("(close) remove " + m_rOwnerUser + " from HB control");
			}
			// Heartbeat supervision is dropped before the receiver stops and the transport goes,
			// so the peer is not declared lost while tearing down.
			m_heartbeatCtrl.removeUser(m_rOwnerUser);
			if (m_cpReceiver != null) {
				m_cpReceiver.stopReceive();
				m_cpReceiver = null;
			}
			if (LogConst.LOG_ON) {
				IPCLOG("(close) destroy transport");
			}
			destroyTransport();
			// Flags are set only after teardown, so a close that throws in destroyTransport leaves
			// the proxy marked open.
			m_isClosed = true;
			m_isConnected = false;
			if (LogConst.LOG_ON) {
				IPCLOG("(close) proxy closed.");
			}
		}
	}

	/**
	 * Returns null after destroyTransport.
	 */
	public DataOutputStream getDos() {
		return m_dos;
	}

	public DataInputStream getDis() {
		return m_dis;
	}

	@Override
	public int getUserIdent() {
		return m_remoteOwnerId;
	}

	public int getInstanceId() {
		return this.m_remoteInstanceId;
	}

	public int getRemoteCPversion() {
		return m_remoteCPversion;
	}

	/**
	 * Exceptions delivered here are only logged, never rethrown or reported.
	 */
	@Override
	public void processCpException(CpException e) {
		if (LogConst.LOG_ON) {
			IPCLOG("(processCpException) ignore exception\n"
					+ Tools.getStackTrace(e));
		}
	}

	@Override
	public void processCpMessage(CpMessage msg) {
		// Failures are reported to the error handler rather than thrown, so the caller always
		// returns normally; a CpException gets the provider attached, and any other exception is
		// wrapped as a broken-connection error.
		try {
			sendMessage(msg);
		} catch (CpException e) {
			e.setProvider(m_provider);
			ErrorHandler.getInstance().reportError(e);
		} catch (Exception e) {
			ErrorHandler.getInstance().reportError(
					new CpException("Error sending message\n" + msg,
							ErrorEx.MAJOR, msg,
							CpConst.MSG_BROKEN_CONNECTION,
							e, m_provider));
		}
	}

	@Override
	public void sendMessage(CpMessage message) throws CpException {
		// Rejects the message when the proxy is closed, before any marshalling work is done.
		validateBeforeSend(message);

		// Marshalling happens outside the lock, so the lock is held only for the write and flush.
		byte[] marshalledMsg = convertCpMessageToBytes(message);

		synchronized (m_transportLock) {
			try {
				// A transport found missing or closed only leads to a log entry; no exception is
				// thrown.
				if (m_cpTransport == null || !m_cpTransport.isOpen()) {
					if (LogConst.LOG_ON) {
						IPCLOG("(sendMessage) transport is closed. Failed to send \n"
								+ message);
					}
				} else {
					m_dos.write(marshalledMsg, 0, marshalledMsg.length);
					m_dos.flush();
				}
			} catch (IOException e) {
				// An I/O failure is raised as CRITICAL with the framed bytes in hex, so the broken
				// frame can be inspected.
				throw new CpException("Failed to send:\n" + message + "Hex: "
						+ new String(Tools.bytesToHex(marshalledMsg, 0,
								marshalledMsg.length)),
						ErrorEx.CRITICAL,
						message,
						CpConst.MSG_BROKEN_CONNECTION, e);
			}
		}
		if (LogConst.CP_HB_LOG_ON) {
			IPCLOG("(sendMessage) enable SENT flag for " + m_hbState);
		}
		// Marks outgoing traffic in the heartbeat state; the heartbeat machinery can use this to
		// know the link was recently active.
		m_hbState.setMsgSent(true);
	}

	public String toString() {
		// Used as the prefix of every IPCLOG line, so it must not call IPCLOG itself.
		return "CpProtocolProxyListener[" + ModuleIdConverter.convert(m_remoteOwnerId) + ":"
				+ m_remoteInstanceId + "; connected=" + m_isConnected
				+ "; closed=" + m_isClosed + "]";
	}

	/**
	 * Opens the proxy for sending, then activates heartbeats if the static configuration is
	 * already known or the provider is not configured through the CP manager; otherwise
	 * onConfigChanged activates them later.
	 */
	void finishConnection() throws CpException {
		// connection is established
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(finishConnectionn) update proxy states.");
		}
		m_isClosed = false;
		m_isConnected = true;
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(finishConnection) done.");
		}

		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(finishConnection) ACtivate heartbeat functionality for "
					+ m_rOwnerUser);
		}
		if (m_provider.isStaticConfReceived()
				|| m_provider.getProviderData().getConfigMethod() != CpProviderData.CONFIG_CPMGR) {
			m_provider.activateHeartbeat(m_rOwnerUser.getPortOwner());
		}
	}

	/**
	 * Only reports the peer's release as an informational error; the proxy's own state and
	 * transport are left for close.
	 */
	void processPrivateConRelease() {
		CpException exception = new CpException(
				"Connection closed by peer: " + m_rOwnerUser.getPortOwner(),
				ErrorEx.INFORMATIONAL, m_rOwnerUser,
				CpConst.MSG_CONNECTION_CLOSED, null, m_provider);
		ErrorHandler.getInstance().reportError(exception);
	}

	/**
	 * Must run after the streams and m_hbState are set; the receiver keeps the stream given here
	 * even if the field later changes.
	 */
	private void createReceiver() throws CpException {
		// pass m_dis as ctor parameter to avoid possible concurrent
		// access to this field
		m_cpReceiver = new CpReceiver(m_provider, m_dis,
				m_provider.getMaxCpMessageSize(), this, m_rOwnerUser, m_hbState);
	}

	/**
	 * Each call makes fresh heartbeat state with the registry's HBLOST and registers m_rOwnerUser
	 * with the provider's current controller; m_rOwnerUser must already be set.
	 */
	private void initHeartbeats() throws CpException {
		m_heartbeatCtrl = m_provider.getHeartbeatCtrl();
		int hbLost = m_provider.getCpRegistry().getHbLost();
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(createCpHeartbeatState) create HB state with HBLOST "
					+ hbLost);
		}
		m_hbState = new CpHeartbeatState(hbLost);
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(initHeartbeats) \n User:       " + m_rOwnerUser
					+ "\n State:      " + m_hbState + "\n Controller: "
					+ m_heartbeatCtrl);
		}
		m_heartbeatCtrl.addUser(m_rOwnerUser, m_hbState);
	}

	private CpConnectCtrl createCpConnectCtrl(CpMessageUser remoteOwner)
			throws CpException {
		// Connection timeout is 70 percent of the heartbeat rate, rounded: a rate of 1000 gives
		// 700, and 15 gives 10.5, which rounds to 11.
		int timeout = Math.round(m_provider.getCpRegistry().getHbRate() * 0.7f);
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(createCpConnectCtrl) create connection controller with "
					+ "timeout " + timeout + " ms.");
		}
		return new CpConnectCtrl(m_provider, remoteOwner, timeout);
	}

	private void validateBeforeSend(CpMessage message) throws CpException {
		// Only the closed flag is checked; the handshake writes PRIVATE_CON_REQ straight to m_dos,
		// because the proxy is still closed at that point.
		if (m_isClosed) {
			throw new CpException(
					"Proxy is closed, message not sent:"
							+ CpConst.OS_LINE_SEPARATOR
							+ message.toString(),
					ErrorEx.MAJOR,
					message,
					CpConst.MSG_BROKEN_CONNECTION,
					null,
					m_provider);
		}
	}

	/**
	 * Closes the input stream, then the output stream, then the transport; each is set to null in
	 * a finally block, so a second call ends at the null check, and only a failure to close the
	 * transport is raised.
	 */
	void destroyTransport() throws CpException {
		synchronized (m_transportLock) {
			if (m_cpTransport == null) {
				if (LogConst.LOG_ON) {
					IPCLOG("(destroyTransport) nothing to close.");
				}
				// already closed
				return;
			}
			if (m_dis != null) {
				try {
					if (LogConst.LOG_ON) {
						IPCLOG("(destroyTransport) close input stream.");
					}
					m_dis.close();
				} catch (Exception ignored) {
				} finally {
					m_dis = null;
				}
			}
			if (m_dos != null) {
				try {
					if (LogConst.LOG_ON) {
						IPCLOG("(destroyTransport) close output stream.");
					}
					m_dos.close();
				} catch (Exception ignored) {
				} finally {
					m_dos = null;
				}
			}
			try {
				if (LogConst.LOG_ON) {
					IPCLOG("(destroyTransport) close " + m_cpTransport);
				}
				if (m_cpTransport.isOpen()) {
					m_cpTransport.close();
					if (LogConst.LOG_ON) {
						IPCLOG("(destroyTransport) transport closed");
					}

				} else {
					if (LogConst.LOG_ON) {
						IPCLOG("(destroyTransport) already closed");
					}
				}

			} catch (IOException e) {
				throw new CpException("Failed to close transport to: "
						+ m_rOwnerUser,
						ErrorEx.MAJOR,
						m_rOwnerUser,
						CpConst.MSG_ERR, e);
			} finally {
				m_cpTransport = null;
			}
		}
	}

	/**
	 * convert serialized CpMessage to bytes
	 * 
	 * @param message
	 *            CpMessage
	 */
	private byte[] convertCpMessageToBytes(CpMessage message) {
		// Requires a CpMessageImpl; any other CpMessage type causes a ClassCastException here.
		int senderId = ((CpMessageImpl) message).getSender();
		// The CP manager client ID is replaced by the single recorded local port owner ID, so the
		// peer sees the real sender.
		if (senderId == CpConst.CPMGR_CLIENT_ID) {
			// work for one instance only
			senderId = this.m_localPortOwnerId;
		}

		int size = message.getSize();
		int metaDataSize = ((CpMessageImpl) message).getMetaDataSize();

	    // With metadata, the size field covers the metadata and one trailing length byte: 10 data
	    // bytes plus 3 metadata bytes give a size of 14 and a frame of 8 + 14 = 22 bytes.
	    if (((CpMessageImpl) message).isMetaDataAdded()) {
	        size += (metaDataSize + 1);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(CpConst.MAX_HEADER_SIZE + size);

		// CP message format (8 bit width):
		// senderID: 2 byte, receiverID: 2 byte, payloadSize: 2 byte, primitive: 1 byte,
		// service byte: 1 byte, data: payloadSize byte

		// sender
		bos.write(Tools.getHiByteOf2(senderId));
		// Each 2-byte field is written high byte first, as the Tools helpers name the halves.
		bos.write(Tools.getLoByteOf2(senderId));

		// receiver
		int receiver = message.getReceiver();
		bos.write(Tools.getHiByteOf2(receiver));
		bos.write(Tools.getLoByteOf2(receiver));

		// payload size
		bos.write(Tools.getHiByteOf2(size));
		bos.write(Tools.getLoByteOf2(size));

		// primitive
		int primitive = message.getPrimitive();
		// Only the low byte of the primitive is kept, so the field holds values 0 to 255.
		bos.write(Tools.getLoByteOf2(primitive));  // Low byte

		// service byte
		bos.write(0x00);

		// data byte
		bos.write(message.getData(), 0, message.getSize());

	    // Metadata follows the data, then one byte giving its length;
	    // ByteArrayOutputStream.write(int) keeps only the low 8 bits of that length.
	    if (((CpMessageImpl) message).isMetaDataAdded()) {
	        if (metaDataSize > 0) {
	            bos.write(((CpMessageImpl)message).getMetaData(), 0, metaDataSize);
	        }
	        bos.write(metaDataSize);
	    }

		byte[] marshalledMsg = bos.toByteArray();

		if (LogConst.MSG_LOG_ON) {
			IPCLOG("(convertCpMessageToBytes) "
					+ new String(Tools.bytesToHex(marshalledMsg, 0,
							marshalledMsg.length)) + "\nConverted from: "
					+ message);
		}
		return marshalledMsg;
	}

	private void connectUsers(CpMessageUser localUser, CpMessageUser remoteUser)
			throws CpException {
		// A transport that already exists means a connection was made, so a second handshake is
		// refused.
		if (m_cpTransport != null) {
			throw new CpException("Failed to connect users. Transport is "
					+ "already open.\n" + localUser + "\n" + remoteUser,
					ErrorEx.MAJOR, m_rOwnerUser,
					CpConst.MSG_ALREADY_CONNECTED, null);
		}
		CpConnectCtrl connectCtrl = createCpConnectCtrl(remoteUser);
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(connectUsers) connection controller created: "
					+ connectCtrl + ". Perform connection.");
		}
		doConnectCtrl(localUser, remoteUser, connectCtrl);

		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(connectUsers) connection finished. clear connection controller");
		}
		// Runs only when doConnectCtrl returns normally, since a failed handshake throws past this
		// call.
		connectCtrl.clearConnectCtrl();
		connectCtrl = null;
	}

	/**
	 * Perform connection using CP connection controller. Note that
	 * {@link CpConnectCtrl#clearConnectCtrl()} should be called after handskake
	 * even in case of exceptions.
	 * 
	 * @param controller
	 *            connection controller
	 */
	private void doConnectCtrl(CpMessageUser localUser,
			CpMessageUser remoteUser, CpConnectCtrl controller)
			throws CpException {
		// Each pass asks the controller for a transport to the next candidate address; the loop
		// ends on the first successful handshake or when no address is left.
		boolean handshakeOk = false;
		int handshakeAttempt = 1;
		do {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(doConnectCtrl) start handskake attempt "
						+ handshakeAttempt);
			}
			// Create transport based on information from Controller
			m_cpTransport = controller.createTransport();
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(doConnectCtrl) " + m_cpTransport
						+ " will be used for handskake.");
			}
			try {
				// Initialize input/output stream
				m_dos = new DataOutputStream(new BufferedOutputStream(
						m_cpTransport.getOutputStream()));
				m_dis = new DataInputStream(new BufferedInputStream(
						m_cpTransport.getInputStream()));
				if (LogConst.CONN_LOG_ON) {
					IPCLOG("(doConnectCtrl) input/output data streams initialized");
				}
				// Test feature
				if (CpFeatureManager.TEST_FEATURE_ENABLED) {
					if (remoteUser.getPortOwnerId() != CpConst.CP_MANAGER_ID) {
						m_provider.getFeatureManager()
								.activateTestFeature();
					}
				}

				// Feature counts before and after the handshake are compared only for logging; a
				// change in count does not alter the outcome.
				int enabledFeaturesBeforeCount = 0;
				if (CpFeatureManager.isFeatureManagementAvailable()) {
			    enabledFeaturesBeforeCount =  m_provider.getFeatureManager().getNumberOfFeatures();
				}

				if (LogConst.CONN_LOG_ON) {
					IPCLOG("(doConnectCtrl) start handshaking ...");
				}
				handshake(localUser, remoteUser);
				handshakeOk = true;
				if (LogConst.CONN_LOG_ON) {
					IPCLOG("(doConnectCtrl) handshake was successful");
				}

				int enabledFeaturesAfterCount = 0;
				if (CpFeatureManager.isFeatureManagementAvailable()) {
			    enabledFeaturesAfterCount =  m_provider.getFeatureManager().getNumberOfFeatures();
				}

				if (LogConst.CONN_LOG_ON) {
				if ( enabledFeaturesBeforeCount != enabledFeaturesAfterCount ) {
						IPCLOG("(handshake) Error!!! Number of enabled features changed (before "
								+ enabledFeaturesBeforeCount + " after "+ enabledFeaturesAfterCount 
								+ ") during handshake. Need to send PRIVATE_CP_CONFIG!!!");
					}
				}

			} catch (RuntimeException e) {
				if (LogConst.LOG_ON) {
					IPCLOG("(doConnectCtrl) unexpected exception\n"
							+ Tools.getStackTrace(e));
				}
				// A runtime exception goes to the error handler and the loop goes on to the next
				// address.
				ErrorHandler.getInstance().handleRuntimeExInThread(e);
			} catch (IOException e) {
				// An I/O failure closes this attempt's transport and lets the loop try the next
				// address; a failure to close throws and ends the loop.
				handleConnectionError(e);
			} catch (CpException e) {
				if (LogConst.LOG_ON) {
					IPCLOG("(doConnectCtrl) handshake failed due to\n"
							+ Tools.getStackTrace(e));
				}
				// A refusal or protocol error stops all attempts: the transport is released and
				// the error is rethrown without trying further addresses.
				destroyTransport(); // the refused transport is released
				reportHandshakeError("CP handshake failed due to "
						+ "unexpected error! Handskake stopped.", e);
			}
			handshakeAttempt++;
		} while (!handshakeOk && controller.hasMoreAddresses());
		// Reached when every address failed through I/O or runtime errors; throws, so the caller
		// never sees an unconnected result.
		if (!handshakeOk) {
			reportHandshakeError("CP handshake failed for all addresses. "
					+ "Check logs for more info.", null);
		}
	}

	/**
	 * Always throws, with open-failed as the error ID.
	 */
	private void reportHandshakeError(String errorMessage, Exception reason)
			throws CpException {
		throw new CpException(errorMessage, ErrorEx.MAJOR,
				m_rOwnerUser, CpConst.MSG_OPEN_FAILED,
				reason);
	}

	private void handleConnectionError(Exception e) throws CpException {
		if (LogConst.LOG_ON) {
			IPCLOG("(handleHandshakeError) Handshake failed. Caused by\n"
					+ Tools.getStackTrace(e));
		}
		try {
			if (LogConst.LOG_ON) {
				IPCLOG("(handleHandshakeError) Close used transport: "
						+ m_cpTransport);
			}
			// Only the transport is closed and cleared here; the stream fields keep their wrappers
			// until the next attempt replaces them.
			m_cpTransport.close();
		} catch (Exception ex) {
			throw new CpException("Could not close transport " + m_cpTransport,
					ErrorEx.MAJOR, m_rOwnerUser,
					CpConst.MSG_ERR, ex);
		} finally {
			m_cpTransport = null;
		}
	}

	/**
	 * Request then confirmation, on the same streams; any non-OK status or non-CONTINUE action
	 * ends in an exception from processPrivateConConf.
	 */
	private void handshake(CpMessageUser localUser, CpMessageUser remoteUser)
			throws CpException, IOException {
		sendPrivateConReq(localUser, remoteUser);
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(handshake) PRIVATE_CON_REQ successfully sent. "
					+ "Continue handshake.");
		}
		processPrivateConConf(localUser, remoteUser );
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(handshake) PRIVATE_CON_CONF was OK.");
		}
	}

	/**
	 * Send connection request
	 * 
	 * @param localUser
	 *            - local user
	 * @param remoteUser
	 *            - remote user
	 * @throws CpException
	 * @throws IOException
	 */
	private void sendPrivateConReq(CpMessageUser localUser,
			CpMessageUser remoteUser) throws CpException, IOException {

		// Refuses to start a handshake on a proxy already marked connected.
		if (m_isConnected) {
			throw new CpException("Connection is closed, failed to send.",
					ErrorEx.MAJOR, CpConst.MSG_CONNECTION_CLOSED,
					null);
		}
		PrivateConReq conReq = null;
		// A request to the CP manager also carries this process's CP configuration; other peers
		// get a plain request.
		if (remoteUser.getUserId() == CpConst.CP_MANAGER_ID) {
			// Send CP_CONFIG option
			conReq = PrivateConReqAndConfig.create(m_provider, localUser,
					remoteUser);
		} else {
			conReq = PrivateConReq.create(m_provider, localUser,
					remoteUser);
		}
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(handshake) sending\n" + conReq);
		}
		/** send data **/
		m_dos.write(conReq.toBytes());
		m_dos.flush();
	}

	private void processPrivateConConf(CpMessageUser localUser,
			CpMessageUser remoteUser) throws CpException, IOException {
		// Init timeout

		int readTimeout = m_provider.getConnector().getReadTimeout();
		// The read timeout bounds only the wait for PRIVATE_CON_CONF; a silent peer makes the read
		// fail with an I/O error and the next address is tried.
		m_cpTransport.setTimeout(readTimeout);
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(handshake) connection request sent. Wait for "
					+ "PRIVATE_CON_CONF during " + readTimeout + " ms");
		}

		final PrivateConConf conConf = PrivateConConf
				.create(m_dis);

		// Reset timeout to 0 (0 -> infinite timeout)
		m_cpTransport.setTimeout(0);
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(handshake) PRIVATE_CON_CONF received. Reset connection "
					+ "timeout to infinite.\n" + conConf);
		}
		String connectionErrorReport =
				"\nConnectiong between CP users: "
				+ localUser + " --> " + remoteUser + ".\n" + conConf + "\n";

		// Status is checked before the action, so a BUSY peer is reported as such even if its
		// action would say CONTINUE.
		handleConnectionStatus(localUser, remoteUser, conConf,
				connectionErrorReport);

		handleConnectionAction(localUser, remoteUser, conConf,
				connectionErrorReport);
	}

	/**
	 * Process connection status contained in CP_CON_CONF
	 * 
	 * @param localUser
	 *            - local user
	 * @param remoteUser
	 *            - remote user
	 * @param conConf
	 *            - received CP_CON_CONF
	 * @param connectionErrorReport
	 *            - report part about users and CP_CON_CONF
	 * @throws CpException
	 */
	private void handleConnectionStatus(CpMessageUser localUser,
			CpMessageUser remoteUser, final PrivateConConf conConf,
			String connectionErrorReport) throws CpException {
		int connStatus = conConf.getConnStatus();
		// Only the OK status lets the handshake go on; BUSY means the local user ID and instance
		// is already connected, and any other value is a protocol error.
		switch (connStatus) {
		case PrivateConStatus.PRIVATE_CON_STATUS_OK:
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(handshake) successful connection status. "
						+ "Check action status...");
			}
			break;
		case PrivateConStatus.PRIVATE_CON_STATUS_BUSY:
			throw new CpException(localUser
					+ " is already connected to CP-M. "
					+ "Try to connect using another "
					+ "USER_ID:instance." + connectionErrorReport,
					ErrorEx.MAJOR, m_rOwnerUser,
					CpConst.MSG_ALREADY_CONNECTED, null);
		default:
			throw new CpException("Unknown connection status " + connStatus
					+ connectionErrorReport, ErrorEx.MAJOR,
					m_rOwnerUser,
					CpConst.MSG_PROTOCOL_ERROR, null);
		}
	}

	/**
	 * Process connection action contained in CP_CON_CONF
	 * 
	 * @param localUser
	 *            - local user
	 * @param remoteUser
	 *            - remote user
	 * @param conConf
	 *            - received CP_CON_CONF
	 * @param connectionErrorReport
	 *            - report part about users and CP_CON_CONF
	 * @throws CpException
	 */
	private void handleConnectionAction(CpMessageUser localUser,
			CpMessageUser remoteUser, PrivateConConf conConf,
			String connectionErrorReport) throws CpException {
		int connAction = conConf.getConnAction();
		// CONTINUE is the only action that succeeds and the only place the peer CP version is
		// stored; RETRY and DIE both end as connection-refused errors.
		switch (connAction) {
		case PrivateConAction.PRIVATE_CON_ACTION_CONTINUE:
			m_remoteCPversion = conConf.getCpVersion();
			return;
		case PrivateConAction.PRIVATE_CON_ACTION_RETRY:
			throw new CpException("Connection refused. Retry the "
					+ "connection attempt" + connectionErrorReport,
					ErrorEx.MAJOR, m_rOwnerUser,
					CpConst.MSG_CONNECTION_REFUSED, null);
		case PrivateConAction.PRIVATE_CON_ACTION_DIE:
			throw new CpException("Remote process is "
					+ "almost dead. Connection refused!"
					+ connectionErrorReport, ErrorEx.MAJOR,
					m_rOwnerUser, CpConst.MSG_CONNECTION_REFUSED,
					null);
		default:
			throw new CpException("Unknown connection action " + connAction
					+ connectionErrorReport, ErrorEx.MAJOR,
					m_rOwnerUser,
					CpConst.MSG_PROTOCOL_ERROR, null);
		}
	}

	/**
	 * Send PRIVATE_HB
	 * 
	 * @param portOwnerId
	 *            - local user
	 * @param userId
	 *            - remote user
	 * @param toOwnerId
	 *            - ID of process-owner of remote user
	 * @throws CpException
	 */
	private void sendHeartbeat(int portOwnerId, int userId, int toOwnerId)
			throws CpException {

		if (LogConst.CP_HB_LOG_ON) {
			IPCLOG("(sendHeartbeat) try to send heartbeat");
		}
		// The target owner must be the owner this proxy was built for; otherwise the users are
		// inconsistent and the heartbeat is refused.
		if (toOwnerId != m_remoteOwnerId) {
			throw new CpException("Connection refused, users corrupt, toOwner: "
					+ toOwnerId
					+ "  expected: "
					+ m_remoteOwnerId,
					ErrorEx.MAJOR, m_rOwnerUser,
					CpConst.MSG_CONNECTION_REFUSED, null);
		}

		try {
			// Goes through sendMessage, so it fails on a closed proxy and also sets the heartbeat
			// SENT flag.
			sendMessage(CpHeartbeat.create(portOwnerId, toOwnerId,
					m_remoteInstanceId, CpConst.CP_VERSION));
			if (LogConst.CP_HB_LOG_ON) {
				IPCLOG("(sendHeartbeat) heartbeat sent");
			}
		} catch (CpException ex) {
			throw new CpException("Failed to send heartbeat to "
					+ ModuleIdConverter.convert(m_remoteOwnerId),
					ErrorEx.MAJOR, m_rOwnerUser,
					CpConst.MSG_BROKEN_CONNECTION, ex);
		}
	}

	/**
	 * Sent to the CP manager during provider shutdown; send failures are only logged, so close
	 * goes on to tear down.
	 */
	private void sendCpExitProcess() throws CpException {

		if (LogConst.CONN_LOG_ON) {
			// to CP-M only
			IPCLOG("(close) m_remoteOwnerId: " + m_remoteOwnerId);
		}
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(close) sendCpExitProcess");
		}

		CpMessage exitMessage = CommonPartsFactory.getInstance()
				.createCpMessage(0);

		exitMessage.setSender(m_localPortOwnerId);
		exitMessage.setReceiver(m_remoteOwnerId);
		exitMessage.setRemoteInstanceId(m_remoteInstanceId);
		// Payload of five bytes: exit code, local owner ID low byte, then high byte, the
		// provider's instance ID as one byte, and a zero.
		exitMessage.setSize(5);

		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(close) EINSS7_CP_EXIT_PROCESS format.");
			IPCLOG("(close) m_localPortOwnerId " + m_localPortOwnerId);
			IPCLOG("(close) Provider MP owner compare with m_localPortOwnerId "
					+ m_provider.getPortOwner());
			IPCLOG("(close) Instance " + m_provider.getPortOwner().getInstanceId());
			IPCLOG("(close) m_remoteOwnerId " + m_remoteOwnerId);
			IPCLOG("(close) m_remoteInstanceId " + m_remoteInstanceId);
		}
		exitMessage.setPrimitive(CpPrimitiveId.PRIVATE_CP_CONFIG);

		byte[] content = new byte[5];
		content[0] = CpPrimitiveId.EINSS7_CP_EXIT_PROCESS;
		// This payload puts the low byte first, the reverse of the frame header order.
		content[1] = Tools.getLoByteOf2(m_localPortOwnerId);
		content[2] = Tools.getHiByteOf2(m_localPortOwnerId);
		content[3] = (byte) m_provider.getPortOwner().getInstanceId();
		content[4] = 0;
		exitMessage.setData(content);

		try {
			// Bypasses the provider's send queue, so the notice is written before the transport is
			// destroyed.
			this.m_provider.sendCpMessageNoQueue(exitMessage);
		} catch (CpException ex) {
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(sendCpExitProcess) Exception during Exit Process."
						+ "\n" + Tools.getStackTrace(ex));
			}
		}
		if (LogConst.CONN_LOG_ON) {
			IPCLOG("(close) EINSS7_CP_EXIT_PROCESS sent.");
		}
	}

	/**
	 * Sends a zero-length PRIVATE_CON_REL to the remote owner and instance; send errors are only
	 * logged so close goes on.
	 */
	private void sendPrivateConRel() throws CpException {

		// no PRIVATE_CON_REL is sent to CP-M
		if (m_rOwnerUser.getPortOwnerId() != CpConst.CP_MANAGER_ID) {
			CpMessage releaseMessage = CommonPartsFactory.getInstance()
					.createCpMessage(0);

			releaseMessage.setSender(m_localPortOwnerId);
			releaseMessage.setReceiver(m_rOwnerUser.getPortOwnerId());
			releaseMessage.setRemoteInstanceId(m_rOwnerUser.getInstanceId());
			releaseMessage.setSize(0);
			releaseMessage.setPrimitive(CpPrimitiveId.PRIVATE_CON_REL);
			try {
				this.m_provider.sendCpMessageNoQueue(releaseMessage);
			} catch (CpException ex) {
				if (LogConst.CONN_LOG_ON) {
					IPCLOG("(sendPrivateConRel) Exception during connection release."
							+ "\n" + Tools.getStackTrace(ex));
				}
			}
			if (LogConst.CONN_LOG_ON) {
				IPCLOG("(close) PRIVATE_CON_REL sent.");
			}
		}
	}
	
	 /**
    *  For tracing only.
    *  
    *  @param str - text
    */
    private void IPCLOG(final String str) {
		// Every line is prefixed with toString; if the provider cannot log, the stack trace goes
		// to standard error and the caller goes on.
		try {
			m_provider.logInformation(this + ": " + str);
		} catch (CpException e) {
			e.printStackTrace();
		}
    }
}
