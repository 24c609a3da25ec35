package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.exception.LogDaemonException;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogDataFactory;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogLevel;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.SysTrace;
import ericsson.ein.ss7.commonparts.util.Tools;

/**
 * Class provides traditional "standard" logger style (e.g. errorTrace() etc)
 * API to issue trace messages in logdaemon traces. It uses instance of
 * {@link CpLogger} to store logging parameters.
 * 
 * <h2>Trace usage</h2> The following code snippet can be used to obtain
 * {@link CpLoggerAdapter} object for an application ID defined as enumeration.
 * 
 * <pre>
 * 
 * private static final SimpleLogger m_logger = 
 * 			m_logDaemonManager.getSimpleLogger
 * 		(appID.toString(), m_msgProvider);
 * </pre>
 * 
 * Where appID is of type e.g. Enum. Each trace is implemented by defined method
 * inside <code>SimpleLogger</code> interface. Example method implementations:
 * 
 * <pre>
 * public void debugTrace(String message) {
 * 	m_logger.debugTrace(message);
 * }
 * 
 * public void warningTrace(String message) {
 * 	m_logger.warningTrace(message);
 * }
 * 
 * public void traffic1In(String message) {
 * 	m_logger.debugHiTrace(message);
 * }
 * </pre>
 * 
 * Bellow configuration can be added to the application runner.cfg file to add
 * traces enabled by this logger. The trace contains "logger name" and logging
 * level.
 * 
 * <pre>
 * com.ericsson.jcp_logdaemon_msg_trace_on=&quot;OCS_CORE_LOGGER:WARNING,OCS_ISC_LOGGER:DEBUG&quot;
 * </pre>
 * 
 * Simple example of logger defined with name "OCS_CORE_LOGGER" with enum
 * constant implementation
 * 
 * <pre>
 * <code>
 * public enum AppLoggers {
 * 	OCS_CORE_LOGGER;
 * }
 * </code>
 * </pre>
 */
public class CpLoggerAdapter implements SimpleLogger {

	/**
	 * Validates passed logger and stores it together with the provider.
	 * 
	 * @throws LogDaemonException
	 *             thrown if the logger is null
	 */
	CpLoggerAdapter(CpLogger logger, CpMessageProvider provider)
			throws LogDaemonException {
		// Only the logger is checked; the provider is stored as given.
		if (logger == null) {
			throw new LogDaemonException(
					"Logger can not be null!",
					ErrorEx.MAJOR, this, CpConst.MSG_CONFIG_ERR, null);
		}

		m_provider = provider;
		m_logger = logger;
	}

	/**
	 * Logs message in logdaemon on <b>emergency</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void emergTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_EMERG);
	}

	/**
	 * Logs message in logdaemon on <b>alert</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void alertTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_ALERT);
	}

	/**
	 * Logs message in logdaemon on <b>critical</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void critTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_CRIT);
	}

	/**
	 * Logs message in logdaemon on <b>error</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void errorTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_ERR);
	}

	/**
	 * Logs message in logdaemon on <b>warning</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void warningTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_WARNING);
	}

	/**
	 * Logs message in logdaemon on <b>notice</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void noticeTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_NOTICE);
	}

	/**
	 * Logs message in logdaemon on <b>info</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void infoTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_INFO);
	}

	/**
	 * Logs message in logdaemon on <b>debugHi</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void debugHiTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_DEBUG_HI);
	}

	/**
	 * Logs message in logdaemon on <b>debug</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void debugTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_DEBUG);
	}

	/**
	 * Logs message in logdaemon on <b>debugLo</b> level.
	 * 
	 * @param message
	 *            log message.
	 */
	public void debugLoTrace(String message) {
		sendSysTrace(message, LogLevel.EINSS7_DEBUG_LO);
	}

	/**
	 * Returns logger's message destination.
	 * <p>
	 * 
	 * @return log data destination.
	 */
	public String getName() {
		return m_logger.getName();
	}

	/**
	 * Returns number of log messages sent by this logger. This information can
	 * be used to control missing messages from the logger in the application.
	 * <p>
	 */
	public int getSequenceNumber() {
		return m_logger.getSequenceNumber();
	}

	/**
	 * Returns logger's log level, i.e. the level of the logs created by this
	 * logger.
	 */
	public LogLevel getLogLevel() {
		return m_logger.getLogLevel();
	}

	protected void IPCLOG(String s) {
		try {
			m_provider.logInformation(this + ":" + s);
		} catch (CpException e) {
			e.printStackTrace();
		}
	}

	private void sendSysTrace(String message, int level) {
		CpLogDaemonManager logDaemonManager = m_provider
				.getLogDaemonManager();

		// The manager's state is checked before a SysTrace is built, so no message is assembled
		// when it would be dropped.
		if (!logDaemonManager.isReady()) {
			if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
				IPCLOG("(sendSysTrace) message won't be sent due to not ready "
						+ logDaemonManager + " in the provider " + m_provider);
			}
			return;
		}

		try {
			/* Validate the requested log level */
			new LogLevel(level).validate();
		} catch (IllegalArgumentException e) {
			// If error occurred, message won't be sent
			if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
				IPCLOG("(sendSysTrace) message won't be sent due to incorrect log level: "
						+ Tools.getStackTrace(e));
			}
			return;
		}

		// Validate log level with current level of this logger
		if (level > getLogLevel().intValue()) {
			if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
				IPCLOG("(sendSysTrace) message won't be sent due to current log level ");
			}
			return;
		}

		SysTrace msg;
		
		// Fall back to the provider's pseudo id when no PID is available
		int pid = Tools.getPID();
		if(pid == 0) pid = m_provider.getPseudoId();
		
		msg = LogDataFactory.getInstance().createSysTrace();
		
		// The logger name prefixes the text, e.g. "[OCS_CORE_LOGGER] started".
		msg.setMessage("[" + getName() +"] "+ message);
		msg.setLogLevel(level);
		msg.setProcessType(m_provider.getPortOwnerId());
		msg.setUserID(m_provider.getPortOwnerId());
		msg.setInstanceID(m_provider.getInstanceId());
		// This is the count before this send; the logger increments only after hand-off. The first
		// message therefore carries 0.
		msg.setSequenceNumber(getSequenceNumber());
		msg.setProcessID(pid);

		// Send message
		m_logger.send(msg);
	}

	private CpMessageProvider m_provider = null;
	private CpLogger m_logger = null;
}
