package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogData;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogLevel;

/**
 * Common logger interface.
 * <p>
 * Details for defining own loggers:
 * <ul>
 * <li> the logger can be registered and allowed for sending logs in
 * <code>CpLoggerContainer</code> by configured property
 * <code>LOGDAEMON_MSG_TRACE_ON</code>.</li>
 * <li> a new log message can be sent by using of corresponding logger .</li>
 * </ul>
 * <p>
 * Uses cases for logger:
 * <ul>
 * <li>obtain logger's properties by <code>getLogLevel()</code>,
 * <code>getName()</code> and <code>getSequenceNumber()</code></li>
 * <li>validate log level for message by <code>getLogLevel()</code></li>
 * <li> send ready log message by this logger. The message is sent only if
 * corresponding <code>CpLogDaemonManager</code> set in
 * <code>CpMessageProvider</code> is ready for sending (its state have been set
 * accordingly to <code>CpLogDaemonManager.isReady()</code>).</li>
 * </ul>
 * <p>
 * 
 * @see CpLoggerContainer
 */
public interface CpLogger {
	/**
	 * Sends passed <code>LogData</code> to providing LOG_DAEMON. The message is
	 * sent if <code>CpLogDaemonManager</code> of <code>MessageProvider</code>
	 * is ready for sending. Otherwise message won't be sent.
	 * <p>
	 * 
	 * @param log
	 *            the message
	 * @see LogData
	 */
	void send(LogData log);

	/**
	 * Return logger's message destination.
	 * <p>
	 * 
	 * @return log data destination.
	 */
	String getName();

	/**
	 * Return number of log messages sent by this logger. This information can
	 * be used to control missing messages from the logger in the application.
	 * <p>
	 * 
	 * @return number of messages have been sent by this logger or 0 if no one
	 *         message have been sent and -1 if the logger is dummy.
	 */
	int getSequenceNumber();

	/**
	 * Return logger's log level, i.e. the level of the logs created by this
	 * logger.
	 * 
	 * @return log level of the logger.
	 * @see LogLevel
	 */
	LogLevel getLogLevel();
}
