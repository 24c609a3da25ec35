package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.CpConst;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.exception.LogDaemonException;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogData;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogLevel;
import ericsson.ein.ss7.commonparts.util.Tools;

/**
 * Abstract base class for <code>CpLogger</code> implementations. Log data is
 * sent through the <code>CpLogDaemonManager</code> of the
 * <code>CpMessageProvider</code>.
 * <p>
 * Uses for logger:
 * <ul>
 * <li> obtain logger's properties by <code>getLogLevel()</code>,
 * <code>getName()</code> and <code>getSequenceNumber()</code></li>
 * <li> validate log level for message by <code>getLogLevel()</code></li>
 * <li> send log message by this logger. The message is sent only if
 * corresponding <code>CpLogDaemonManager</code> set in
 * <code>CpMessageProvider</code> is ready for sending (its state have been set
 * accordingly to <code>CpLogDaemonManager.isReady()</code>).</li>
 * </ul>
 * 
 * @see CpLogger
 */
public abstract class CpAbstractLogger implements CpLogger {
	/**
	 * Validates passed parameters and set themselves for created instance of
	 * this class.
	 * 
	 * @param name
	 *            not null string name of created logger.
	 * @param logLevel
	 *            log level of created logger.
	 * @param provider
	 *            reference to <code>CpMessageProvider</code> whose
	 *            <code>CpLogDaemonManager</code> will be used for sending log
	 *            data.
	 * @see CpLoggerContainer
	 * @throws LogDaemonException
	 *             thrown if any parameter has incorrect value
	 */
	CpAbstractLogger(String name, LogLevel logLevel, CpMessageProvider provider)
			throws LogDaemonException {
		// The provider must be assigned first. When LOGDAEMON_LOG_ON is set, setName and
		// setLogLevel trace through IPCLOG, which calls m_provider.
		m_provider = provider;
		setName(name);
		setLogLevel(logLevel);
	}

	/**
	 * Return logger's log level, i.e. the level of the logs created by this
	 * logger.
	 * 
	 * @return log level of the logger. It can not be null.
	 * @see LogLevel
	 */
	public LogLevel getLogLevel() {
		if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
			IPCLOG("(getLogLevel) return logger level " + (m_logLevel));
		}
		return m_logLevel;
	}

	/**
	 * Return logger's message destination.
	 * 
	 * @return log data destination. It can not be null.
	 */
	public String getName() {
		if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
			IPCLOG("(getName) return logger name \"" + (m_name) + "\"");
		}
		return m_name;
	}

	/**
	 * Return number of log messages sent by this logger. This information can
	 * be used to control missing messages from the logger in the application.
	 */
	public int getSequenceNumber() {
		if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
			IPCLOG("(getSequenceNumber) return message sequence number "
					+ (m_sequenceNumber));
		}
		return m_sequenceNumber;
	}

	/**
	 * Sends passed <code>LogData</code> to the log daemon. The message is sent
	 * if <code>CpLogDaemonManager</code> of <code>CpMessageProvider</code> is
	 * ready for sending. Otherwise message won't be sent.
	 * 
	 * @param log
	 *            the message; null is ignored
	 * @see LogData
	 */
	public void send(LogData log) {
		CpLogDaemonManager logDaemonManager = m_provider
				.getLogDaemonManager();
		// A provider without a manager drops the message, and the sequence number stays unchanged.
		if (logDaemonManager == null) {
			if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
				IPCLOG("(send) message won't be sent due to not initialized LogDaemonManager in provider.");
			}
			return;
		}

		// A null message is dropped without any trace.
		if (log != null) {
			try {
				// proper data must be sent away
				log.validate();
				logDaemonManager.sendLogData(log);
				// The count rises only when validate() and sendLogData return normally. It counts
				// hand-offs, not deliveries: a manager that is not ready drops the data without
				// throwing, and the count still rises.
				m_sequenceNumber++;
			} catch (Exception e) {
				if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
					IPCLOG("(send) Unexpected exception in abstract logger trying to send "
							+ log + ":\n" + Tools.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Returns string representation for this object. The output contains object
	 * class type, objects name, log level and sequence number. Example:
	 * 
	 * <pre>
	 * CpLogger [name=My Logger; level=debug(4); sent messages=345]
	 * </pre>
	 */
	@Override
	public String toString() {
		StringBuffer cpLoggerInfo = new StringBuffer();
		cpLoggerInfo.append("CpLogger [").append("name=").append(m_name);
		cpLoggerInfo.append("; level=").append(m_logLevel);
		cpLoggerInfo.append("; sent messages=").append(m_sequenceNumber)
				.append("]");
		return cpLoggerInfo.toString();
	}

	/**
	 * CpException is printed rather than rethrown, so a failing trace never interrupts the logger
	 * operation that emitted it.
	 */
	protected void IPCLOG(String s) {
		try {
			m_provider.logInformation(this + ":" + s);
		} catch (CpException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty name is accepted; only null is rejected.
	 */
	private void setName(String name) throws LogDaemonException {

		if (name == null) {
			throw new LogDaemonException(
					"Name for logger can not be null!",
					ErrorEx.MAJOR, this,
					CpConst.MSG_CONFIG_ERR, null);
		}
		m_name = name;
		if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
			IPCLOG("(setAddress) new name " + name + " set.");
		}
	}

	private void setLogLevel(LogLevel logLevel) throws LogDaemonException {

		if (logLevel == null) {
			throw new LogDaemonException(
					"Log level can not be null!",
					ErrorEx.MAJOR, this,
					CpConst.MSG_CONFIG_ERR, null);
		}

		// The IllegalArgumentException from validate() becomes a LogDaemonException, so callers
		// handle a single exception type for any bad level.
		try {
			logLevel.validate();
		} catch (IllegalArgumentException e) {
			throw new LogDaemonException(
					"Incorrect log level value!",
					ErrorEx.MAJOR, this,
					CpConst.MSG_CONFIG_ERR, null);
		}

		m_logLevel = logLevel;

		if (CpLogDaemonManager.LOGDAEMON_LOG_ON) {
			IPCLOG("(setAddress) new log level " + logLevel + " was set.");
		}
	}

	private CpMessageProvider m_provider = null;
	private String m_name;
	private LogLevel m_logLevel = null;
	private int m_sequenceNumber = 0;
}
