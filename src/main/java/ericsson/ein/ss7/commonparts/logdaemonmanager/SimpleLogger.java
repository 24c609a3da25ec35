package ericsson.ein.ss7.commonparts.logdaemonmanager;

/**
 * Common logger interface API used as traditional "standard" logger style (e.g.
 * errorTrace() etc) API to issue trace messages in logdaemon traces. Each trace
 * is implemented by defined method inside (e.g. see
 * {@link CpLoggerAdapter#errorTrace(String)}). Also {@link SimpleLogger} can
 * be implemented by {@link CpLoggerAdapter} class by any custom tool.
 * 
 * <h2>Trace usage</h2> The following code snippet can be used to obtain
 * {@link CpLoggerAdapter} object for an application ID defined as enumeration.
 * 
 * <pre>
 * 
 * private static final SimpleLogger m_logger = 
 * 			m_logDaemonManager.getSimpleLogger(appID.toString(), m_msgProvider);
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
 * 
 */
public interface SimpleLogger {

	/**
	 * Logs message in logdaemon on <b>emergency</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void emergTrace(String message);

	/**
	 * Logs message in logdaemon on <b>alert</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void alertTrace(String message);

	/**
	 * Logs message in logdaemon on <b>critical</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void critTrace(String message);

	/**
	 * Logs message in logdaemon on <b>error</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void errorTrace(String message);

	/**
	 * Logs message in logdaemon on <b>warning</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void warningTrace(String message);

	/**
	 * Logs message in logdaemon on <b>notice</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void noticeTrace(String message);

	/**
	 * Logs message in logdaemon on <b>info</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void infoTrace(String message);

	/**
	 * Logs message in logdaemon on <b>debugHi</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void debugHiTrace(String message);

	/**
	 * Logs message in logdaemon on <b>debug</b> level.
	 * 
	 * @param message
	 *            log message
	 */
	public void debugTrace(String message);

	/**
	 * Logs message in logdaemon on <b>debugLo</b> level.
	 * 
	 * @param message
	 *            log message.
	 */
	public void debugLoTrace(String message);

}
