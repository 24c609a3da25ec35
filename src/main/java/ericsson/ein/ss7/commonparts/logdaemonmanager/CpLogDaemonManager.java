package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.CpAddress;
import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.CpTcpAddress;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.exception.LogDaemonException;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogData;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogLevel;
import ericsson.ein.ss7.commonparts.util.EinSs7Command;
import ericsson.ein.ss7.commonparts.util.EinSs7CommandThread;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class represents LOG_DAEMON configuration to incapsulate its specific details
 * such as: LOG_DAEMON address (host address and port) and other related
 * information such as current state, etc.
 * <p>
 * Uses for the class:
 * <ul>
 * <li>control LOG_DAEMON client for the application:
 * <ul>
 * <li>initialize by static method <code>initialize()</code></li>
 * <li>activate and deactivate by <code>activate()</code> and
 * <code>deactivate()</code> respectively</li>
 * <li>start sending logs to the configured LOG_DAEMON server by
 * <code>setState(boolean)</code> method</li>
 * </ul>
 * </li>
 * <li>obtain logger for create and send log messages</li>
 * <li>obtain LOG_DAEMON address</li>
 * <li>obtain LOG_DAEMON state</li>
 * <li>update LOG_DAEMON address</li>
 * <li>obtain information about <code>CpLogDaemonManager</code></li>
 * </ul>
 * Using of logger is allowed if <code>activate()</code> method has been called
 * and logging is enabled by the appropriate system property.
 * <p>
 * Implements <code>LogDaemonAddressListener</code> to receive notification
 * about LOG_DAEMON address update.
 * <p>
 * 
 * @see SimpleLogger
 * @see LogDaemonAddressListener
 */
public final class CpLogDaemonManager implements LogDaemonAddressListener {
	/**
	 * System property for parsing logger names and its allowed levels for
	 * logging by defined loggers.
	 * <p>
	 * If the property is not set then no loggers are allowed for the
	 * application. This is default behaviour cause there is no necessity to
	 * define the property as empty.
	 * <p>
	 * Example:
	 * 
	 * <pre>
	 * -Dcom.ericsson.jcp_logdaemon_msg_trace_on=&quot;Application:debugLo, SystemLogger:info&quot;
	 * </pre>
	 */
	public static final String LOGDAEMON_MSG_TRACE_ON = "com.ericsson.jcp_logdaemon_msg_trace_on";

	/**
	 * Private constructor: instances come only from initialize(), which registers each one in
	 * m_managers.
	 */
	private CpLogDaemonManager() {
	}

	/**
	 * Validates the passed LOG_DAEMON address (host address and port) and
	 * reference to <code>CpMessageProvider</code>.
	 * <p>
	 * Validates all parameters of passed LOG_DAEMON address:
	 * <ul>
	 * <li>host address can not be null, empty or represent incorrect IP
	 * address
	 * <li>port number can not be less or equals than zero
	 * </ul>
	 * 
	 * @param address
	 *            LOG_DAEMON address (host address and port).
	 * @param provider
	 *            reference to <code>CpMessageProvider</code> which utilises the
	 *            LOG_DAEMON client.
	 * @return the manager of that address, shared by its providers.
	 * @throws LogDaemonException
	 *             thrown if LOG_DAEMON management isn't enabled or any
	 *             parameter has incorrect value
	 */
	public static CpLogDaemonManager initialize(CpAddress address,
			CpMessageProvider provider) throws LogDaemonException {

		// Validation runs outside the lock. It throws when the trace property gave no allowed
		// loggers, or when the address is not a CpTcpAddress.
		validate(address, provider);

		CpLogDaemonManager manager = null;

		// The class lock guards m_managers and matches removeProvider. A manager therefore cannot
		// be reused while another thread is deactivating and removing it.
		synchronized (CpLogDaemonManager.class) {
			if (m_managers == null) {
				m_managers = new ArrayList();
			}
			// providers logging to the same LOG_DAEMON share its manager
			for (Iterator it = m_managers.iterator(); it.hasNext();) {
				CpLogDaemonManager m = (CpLogDaemonManager) it.next();
				if (m.m_port == ((CpTcpAddress) address).getPort() && m.m_host != null
						&& m.m_host.getHostAddress().equals(((CpTcpAddress) address).getHost())) {
					manager = m;
				}
			}
			if (manager == null) {
				manager = new CpLogDaemonManager();
				// setAddress marks the manager ready. If it throws, the manager is never added to
				// m_managers.
				manager.setAddress(address);
				manager.activate();
				m_managers.add(manager);
			}
			try {
				// addProvider ignores a provider that is already registered, so repeated
				// initialize calls register it only once.
				manager.addProvider(provider);
			} catch (CpException e) {
				throw new LogDaemonException("Failed to add provider.", ErrorEx.MAJOR, address, CpConst.MSG_CONFIG_ERR, e);
			}
		}

		return manager;
	}

	/**
	 * Check state of logging.
	 * <p>
	 * 
	 * @return true if logging allowed for the application. There is no
	 *         necessarity sending logs if no one logger is allowed, i.e. no one
	 *         system property representing allowed levels of loggers has been
	 *         set.
	 */
	public static boolean isLogDaemonManagementEnabled() {
		// LOGDAEMON_ALLOWED_TRACES is parsed once at class load, so changing the property later
		// has no effect.
		return LOGDAEMON_ALLOWED_TRACES != null;
	}

	/**
	 * The method initializes the logger container and starts the thread that
	 * sends log data.
	 */
	public void activate() {
		// Each call creates a fresh container, provider list and sender thread.
		m_container = new CpLoggerContainer();
		m_providers = new ArrayList<CpMessageProvider>();
		sendLogDataThread = new EinSs7CommandThread(
				"LogDaemonManagerThread");
		sendLogDataThread.start();
	}

	/**
	 * The method clears and releases the logger container and stops the
	 * thread that sends log data.
	 */
	public void deactivate() {
		// The state goes to not ready first, so sendLogData stops queuing before the thread stops.
		// Afterwards m_container is null, and getSimpleLogger must not be called until activate()
		// runs again.
		setState(false);
		m_container.clear();
		m_container = null;
		sendLogDataThread.stop();
	}

	/**
	 * Returns simple logger used for send system trace to logd; see
	 * <code>CpLoggerContainer.getSimpleLogger(String, CpMessageProvider)</code>
	 * for details about definition of logger and availability for using.
	 * 
	 * @param loggerName
	 *            name of logger
	 * @param provider
	 *            for currently used logd manager.
	 * @see CpLoggerContainer#getSimpleLogger(String, CpMessageProvider)
	 * @return simple logger.
	 */
	public SimpleLogger getSimpleLogger(String loggerName,
			CpMessageProvider provider) {

		// Call internal method and return logger
		return m_container.getSimpleLogger(loggerName, provider);
	}

	/**
	 * Checks if the manager is ready to send messages to the log daemon. The
	 * manager becomes ready once a correct log daemon address has been set.
	 * 
	 * @return true if log data can be sent to the log daemon
	 */
	public boolean isReady() {
		return m_ready;
	}

	/**
	 * Returns host address of LogDaemon.
	 * 
	 * @return host address of the log daemon, or null if no address has been
	 *         set.
	 * @see #getPort()
	 * @see #processLogDaemonAddressUpdate(CpAddress)
	 */
	public InetAddress getHost() {
		return m_host;
	}

	/**
	 * Returns port of LogDaemon.
	 * 
	 * @return port number of the log daemon.
	 * @see #getHost()
	 */
	public int getPort() {
		return m_port;
	}

	/**
	 * If setAddress throws, the manager stays not ready until a valid address arrives.
	 */
	public void processLogDaemonAddressUpdate(CpAddress address)
			throws LogDaemonException {

		// Update manager state to not ready for sending logs
		setState(false);

		// Update address in manager. The status of manager is restored
		// to ready if new host and port were corrects
		setAddress(address);
	}

	/**
	 * Allows updating state of <code>CpLogDaemonManager</code> object.
	 * 
	 * @param isReady
	 *            true if state is ready and false in another case.
	 */
	public void setState(boolean isReady) {
		this.m_ready = isReady;
	}

	/**
	 * Returns a string representation of the log daemon manager. The string
	 * representation consists of the host address, port and state per each
	 * key=value pair. Example:
	 * 
	 * <pre>
	 * CpLogDaemonManager [host=192.168.1.111, port=3122, state=ready]
	 * </pre>
	 */
	@Override
	public String toString() {
		StringBuffer logDaemonManagerInfo = new StringBuffer();

		logDaemonManagerInfo.append("CpLogDaemonManager [").append("host=")
				.append(m_host);

		logDaemonManagerInfo.append(", port=").append(m_port)
				.append(", state=");

		logDaemonManagerInfo.append(m_ready ? "ready" : "not ready").append(
				"]");

		return logDaemonManagerInfo.toString();
	}

	synchronized void addProvider(CpMessageProvider provider)
			throws CpException {
		// contains() uses equals(), so the list holds each provider once.
		if (!m_providers.contains(provider)) {
			m_providers.add(provider);
		}
	}

	/**
	 * Removes a provider; the manager is deactivated and forgotten when its
	 * last provider is removed.
	 * 
	 * @param provider
	 *            the Provider instance to remove
	 * */
	public void removeProvider(CpMessageProvider provider) {
		// The same class lock as initialize() makes "last provider removed" and "manager
		// forgotten" one step for other threads.
		synchronized (CpLogDaemonManager.class) {
			m_providers.remove(provider);
			if (m_providers.isEmpty()) {
				deactivate();
				m_managers.remove(this);
			}
		}
	}

	void sendLogData(LogData log) {
		// When the manager is not ready, the data is dropped silently and nothing is queued.
		if (isReady()) {
			sendLogDataInternally(log);
		}
	}

	private static void validate(CpAddress address, CpMessageProvider provider)
			throws LogDaemonException {

		try {

			if (!isLogDaemonManagementEnabled()) {
				throw new LogDaemonException("LOGD management isn't enabled.",
						ErrorEx.WARNING, null, CpConst.MSG_CONFIG_ERR, null);
			}

			// If LOGD management enabled then check incoming parameters
			if (provider == null) {
				throw new LogDaemonException("Provider can not be null",
						ErrorEx.MAJOR, address,
						CpConst.MSG_CONFIG_ERR, null);
			}

			if (address == null) {
				throw new LogDaemonException("LOGD address can not be null",
						ErrorEx.MAJOR, null,
						CpConst.MSG_CONFIG_ERR, null);
			}

			// Try to get port and host from configuration
			int port = ((CpTcpAddress) address).getPort();
			if (port <= 0) {
				throw new LogDaemonException("Incorrect port value for LOGD manager: "
						+ port, ErrorEx.MAJOR,
						null, CpConst.MSG_CONFIG_ERR,
						null);
			}

			// This only checks that the host resolves. The resolved address is discarded, and
			// setAddress resolves it again.
			InetAddress.getByName(((CpTcpAddress) address).getHost());

		} catch (Exception e) {
			// Every failure, including the WARNING for disabled management and the class cast,
			// comes out as this MAJOR exception. The specific reason stays in its cause.
			throw new LogDaemonException("Validation error.",
					ErrorEx.MAJOR, null,
					CpConst.MSG_CONFIG_ERR, e);
		}
	}

	private void sendLogDataInternally(final LogData log) {

		// The command runs on the sender thread and reads m_host and m_port when it executes. An
		// address update therefore also applies to messages already queued.
		EinSs7Command command = new EinSs7Command() {

			public void execute() {
				byte[] bytes;

				try {
					bytes = log.toBytes();

					// Each message uses its own socket, which is closed in finally. Errors are
					// swallowed, so nothing propagates to the sender thread.
					DatagramSocket sock = new DatagramSocket();
					try {
						DatagramPacket packet = new DatagramPacket(bytes,
								bytes.length, m_host, m_port);

						sock.send(packet);
					} finally {
						sock.close();
					}

				} catch (Exception e) {
				}

			}

		};

		sendLogDataThread.storeCommand(command);
	}

	private void setAddress(CpAddress address) throws LogDaemonException {

		// Try to set new address
		try {
			// The port is stored before the host is resolved. The manager becomes ready only after
			// both succeed.
			m_port = ((CpTcpAddress) address).getPort();
			m_host = InetAddress.getByName(((CpTcpAddress) address)
					.getHost());

			setState(true);
		} catch (Exception e) {
			throw new LogDaemonException("Incorrect address " + address,
					ErrorEx.MAJOR, address,
					CpConst.MSG_CONFIG_ERR, e);
		}
	}

	/**
	 * Allows parsing system property passed into the application as string
	 * representation of enabled loggers and their log levels.
	 * <p>
	 * Following string representation of loggers and their enabled levels is
	 * supported:
	 * 
	 * <pre>
	 * loggerName1 : level1[,loggerName2 : level2,...]
	 * </pre>
	 * 
	 * for example:
	 * 
	 * <pre>
	 * &quot;Provider1:debug,Provider 2:info,Log name 3:warning&quot;
	 * </pre>
	 * <p>
	 * 
	 * @return map contained pairs "key is enabled logger and value is the
	 *         appropriate enabled level". If no one loggers are enabled then
	 *         null will be returned.
	 * @throws RuntimeException
	 *             if syntax of parsing string is incorrect
	 * @see LogLevel
	 */
	@SuppressWarnings("unchecked")
	private static Map parseLogLevel() {
		// The property is split on "," and then ":". StringTokenizer skips empty tokens, so
		// "A::debug,,B:info" yields A and B. An entry without exactly two parts throws, which
		// fails class initialization. An unknown level or a blank name returns null, which
		// disables all loggers. For a duplicate name, the last level wins.
		String allowedTrace = System
				.getProperty(CpLogDaemonManager.LOGDAEMON_MSG_TRACE_ON);

		if (allowedTrace == null || allowedTrace.equals("")) {
			return null;
		}

		Map traceMap = new HashMap();

		StringTokenizer st = new StringTokenizer(allowedTrace, ",");

		List entries = new LinkedList();

		while (st.hasMoreTokens()) {
			entries.add(st.nextToken().trim());
		}

		Iterator it = entries.iterator();

		while (it.hasNext()) {
			String entry = (String) it.next();
			StringTokenizer logst = new StringTokenizer(entry, ":");

			List logEntry = new LinkedList();

			while (logst.hasMoreTokens()) {
				logEntry.add(logst.nextToken().trim());
			}

			if (logEntry.size() != 2)
				throw new RuntimeException("Syntax error");

			String strLevel = (String) logEntry.get(1);

			LogLevel level = LogLevel.valueOf(strLevel);

			if (level == null) {
				System.err.println("Incorrect log level name " + strLevel);
				return null;
			}

			String loggerName = (String) logEntry.get(0);

			if (loggerName.equals("")) {
				System.err.println("Incorrect logger name " + loggerName);
				return null;
			}

			traceMap.put(loggerName, level);
		}

		return traceMap;
	}

	/* Variable for controlling logging of this component */
	static final boolean LOGDAEMON_LOG_ON = Tools
			.parseBoolean("com.ericsson.jcp_logdaemon_log_on");

	/* Defines loggers and their levels allowed for logging by the application. */
	static final Map LOGDAEMON_ALLOWED_TRACES = parseLogLevel();

	private List m_providers = null;

	private InetAddress m_host;
	private int m_port;
	private boolean m_ready = false;

	private CpLoggerContainer m_container = null;

	/**
	 * Guarded by the CpLogDaemonManager class lock in initialize() and removeProvider().
	 */
	private static List m_managers = null;

	private EinSs7CommandThread sendLogDataThread;

}
