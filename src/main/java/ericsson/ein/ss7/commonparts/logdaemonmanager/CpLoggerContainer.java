package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.exception.LogDaemonException;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogData;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Class represents logger's producer and container for initialized logger. All
 * loggers is store in the container. Uses cases of the container:
 * <ul>
 * <li>obtain appropriate logger by its name which is valued also as its message
 * destination</li>
 * <li>obtain appropriate logger by <code>CpMessageProvider</code> which uses
 * this logger</li>
 * </ul>
 * <p>
 * 
 * @see CpLogger
 */
public final class CpLoggerContainer {
	/**
	 * Return default dummy logger in which all sending messages of the logger
	 * are ignored.
	 * 
	 * @return dummy logger.
	 * @see CpLogDaemonManager#LOGDAEMON_MSG_TRACE_ON
	 */
	public static SimpleLogger getDefaultSimpleLogger() {
		// One shared instance that ignores every call; it is also returned whenever a real logger
		// cannot be provided.
		return CpDummySimpleLogger.MOCK;
	}

	/**
	 * Returns logger provided by passed <code>CpMessageProvider</code> by using
	 * <code>CpLogDaemonManager</code> supported by the provider in which the
	 * logger will be stored if he hasn't been registered in containers in other
	 * case appropriate registered logger will be returned.
	 * 
	 * @param name
	 *            logger's name.
	 * @param provider
	 *            used for creating new logger.
	 * @return initialized logger. If logging for the logger is not enabled in
	 *         corresponding system property (see
	 *         <code>LOGDAEMON_MSG_TRACE_ON</code>) or the provider is null then
	 *         specific logger won't be created and default dummy object will be
	 *         returned.
	 */
	public synchronized SimpleLogger getSimpleLogger(String name,
			CpMessageProvider provider) {
		// The dummy is returned for a null provider, a name not enabled in the property, or a
		// construction failure.
		SimpleLogger simpleLogger = CpDummySimpleLogger.MOCK;

		if (provider != null) {

			try {
				CpLogger cpLogger = getCpLogger(name, provider);

				// Identity check against the sentinel; a real logger is never the MOCK instance.
				if (cpLogger != CpDummyLogger.MOCK) {
					/*
					 * Logger is allowed -- return his reference as "log" value
					 */
					if (m_registeredSimpleLoggers == null) {
						m_registeredSimpleLoggers = new HashMap();
					}

					// Adapters are keyed by the CpLogger, so each name gets one adapter. That
					// adapter keeps the first caller's provider, and later callers with another
					// provider receive the same adapter.
					SimpleLogger simple = (SimpleLogger) m_registeredSimpleLoggers
							.get(cpLogger);

					if (simple == null) {
						simpleLogger = new CpLoggerAdapter(cpLogger, provider);

						m_registeredSimpleLoggers.put(cpLogger, simpleLogger);
					} else {
						simpleLogger = simple;
					}
				}
			} catch (LogDaemonException e) {
				// A failure is printed, and the caller still receives the dummy logger instead of
				// an exception.
				System.err.println("Unexpected logging error!");
				e.printStackTrace();
			}
		}

		return simpleLogger;
	}

	/**
	 * After clear(), the maps are rebuilt lazily. Loggers are then created anew with a sequence
	 * number of 0.
	 */
	synchronized void clear() {
		if (m_registeredSimpleLoggers != null) {
			m_registeredSimpleLoggers.clear();
		}
		if (m_registeredStandardLoggers != null) {
			m_registeredStandardLoggers.clear();
		}
		m_registeredSimpleLoggers = null;
		m_registeredStandardLoggers = null;
	}

	/**
	 * Method will return logger with additional settings on success, or
	 * CpDummyLogger on failure.
	 */
	private CpLogger getCpLogger(String name, CpMessageProvider provider)
			throws LogDaemonException {
		CpLogger logger = CpDummyLogger.MOCK;

		// A null name, or no allowed loggers at all, yields the dummy logger.
		if (name != null && CpLogDaemonManager.LOGDAEMON_ALLOWED_TRACES != null) {
			if (m_registeredStandardLoggers == null) {
				/*
				 * Map for store all loggers is initialized only if
				 * "enabled loggers and their enabled levels" properties have
				 * been set
				 */
				m_registeredStandardLoggers = new HashMap();
			}

			/*
			 * Get logger by his name
			 */
			Object o = m_registeredStandardLoggers.get(name);

			if (o != null) {
				/*
				 * If logger have been registered and initialized then get
				 * reference for him.
				 */
				logger = (CpLoggerImpl) o;
			} else {

				/*
				 * Logger doesn't exist - check if logging is allowed for him by
				 * his name
				 */
				LogLevel newLoggerLogLevel = (LogLevel) CpLogDaemonManager.LOGDAEMON_ALLOWED_TRACES
						.get(name);

				// The lookup is an exact, case-sensitive match against the names parsed from the
				// property.
				if (newLoggerLogLevel != null) {
					/*
					 * If logging is allowed as specified in property then add
					 * this logger
					 */
					logger = new CpLoggerImpl(name, newLoggerLogLevel,
							provider);

					// Only allowed names are cached; a name not in the property is looked up again
					// on each request.
					m_registeredStandardLoggers.put(name, logger);
				}
			}
		}

		return logger;
	}

	private Map m_registeredStandardLoggers = null;
	private Map m_registeredSimpleLoggers = null;

	/**
	 * Follows the CpLogger contract for dummies: sends nothing, returns a null name and level, and
	 * a sequence number of -1.
	 */
	private static final class CpDummyLogger implements CpLogger {
		public void send(LogData logData) {
		}

		public String getName() {
			return null;
		}

		public int getSequenceNumber() {
			return -1;
		}

		public LogLevel getLogLevel() {
			return null;
		}

		@Override
		public String toString() {
			return "This is a dummy logger (MOCK object).";
		}

		private static final CpLogger MOCK = new CpDummyLogger();
	}

	private static final class CpDummySimpleLogger implements SimpleLogger {
		public void emergTrace(String message) {
			/** Empty mock implementation. */
		}

		public void alertTrace(String message) {
			/** Empty mock implementation. */
		}

		public void critTrace(String message) {
			/** Empty mock implementation. */
		}

		public void errorTrace(String message) {
			/** Empty mock implementation. */
		}

		public void warningTrace(String message) {
			/** Empty mock implementation. */
		}

		public void noticeTrace(String message) {
			/** Empty mock implementation. */
		}

		public void infoTrace(String message) {
			/** Empty mock implementation. */
		}

		public void debugHiTrace(String message) {
			/** Empty mock implementation. */
		}

		public void debugTrace(String message) {
			/** Empty mock implementation. */
		}

		public void debugLoTrace(String message) {
			/** Empty mock implementation. */
		}

		@Override
		public String toString() {
			return "This is a dummy logger (MOCK object).";
		}

		private static final SimpleLogger MOCK = new CpDummySimpleLogger();
	}

}
