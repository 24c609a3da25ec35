package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

import java.io.File;
import java.util.Hashtable;

/**
 * Singleton design pattern, with on demand holder class idiom. Only one instance
 * of this class in each JVM.
 * 
 * Responsible to manage log protocols. 
 */
public final class CpLogProtocolManager {

	/**
	 * Holder idiom: the JVM's class initialisation creates the single instance lazily and
	 * thread-safely on the first getInstance().
	 */
	private static class InstanceHolder {
		private static final CpLogProtocolManager LOG_MANAGER_INSTANCE = new CpLogProtocolManager();
	}

	/** Stores different CpLogProtocol's depending on logDirectory.. */
	private Hashtable m_logDirTable;

	/**
	 * One DisabledLogProtocol is shared by every provider that has logging off.
	 */
	private DisabledLogProtocol m_disabledLog;

	/**
	 * Only one buffered protocol is kept, for the most recently requested directory.
	 */
	private BufferedLogProtocol m_bufferedLog;

	/**
	 * One stdout protocol is shared; it is created with the first caller's settings.
	 */
	private CpLogProtocol m_stdoutLog;

	// Private to prohibit external instantiation.
	private CpLogProtocolManager() {
	}

	public static CpLogProtocolManager getInstance() {
		return InstanceHolder.LOG_MANAGER_INSTANCE;
	}

	/**
	 * 
	 * @param provider
	 *            The provider being removed. Used to remove its logDir
	 *            entry when no provider uses it anymore.
	 */
	public synchronized void removeProvider(CpMessageProvider provider) {
		// The table is created lazily by createLogFromLogDir, so it is null until a file log has
		// been requested.
		if (m_logDirTable == null) {
			return;
		}
		String logDir = provider.getLogDir();
		if (logDir == null) {
			return;
		}
		LogDirEntry o = (LogDirEntry) m_logDirTable.get(logDir);
		if (o != null) {
			// An entry is dropped when its provider count reaches zero, so the next request for
			// that directory builds a new protocol.
			if (--o.m_numOfProviders == 0) {
				m_logDirTable.remove(logDir);
			}
		}
	}

	/**
	 * @param newProv
	 *            Creates a CpLogProtocol from the provider's data. Used when
	 *            parameters are altered.
	 * @throws CpException
	 * 
	 */
	public synchronized CpLogProtocol reAddProvider(CpMessageProvider newProv)
		throws CpException {
		return createCpLogProtocol(newProv.getProviderData());
	}

	/**
	 * Gives the CpLogProtocol.
	 * 
	 * @param data
	 * @return Creates a CpLogProtocol from CpProviderData.
	 * @throws CpException
	 * @throws NumberFormatException
	 */

	public synchronized CpLogProtocol createCpLogProtocol(CpProviderData data)
	        throws CpException, NumberFormatException {
		// A non-null, non-empty log file is required even when the system property later selects
		// ".", stdout or off.
		final int LOG_METHOD = data.getLogMethod();
		final File LOG_FILE = data.getLogFile();
		String logDir = null;
		final long LOG_TIME_RENAME = data.getLogTimeRename();
		final long LOG_TIME_REMOVE = data.getLogTimeRemove();
		final long LOG_LENGTH_RENAME = data.getLogLenRename();

		// Expect directory as logFile here: (logDir)
		if (LOG_FILE != null) { // Logdir name has been specified

			logDir = LOG_FILE.getPath();
			if (logDir != null && logDir.equals("")) {
				throw new CpException("Not a valid logFile path: "
				                      + logDir, ErrorEx.CRITICAL, null,
				                      CpConst.MSG_ERR, null);
			}
		} else {// LOG_FILE == null
			throw new CpException("Not a valid logFile: " + LOG_FILE,
			                      ErrorEx.CRITICAL, null, CpConst.MSG_ERR, null);
		}

		// System property can override the logging method
		String SYSTEM_PROPERTY_LOG = System.getProperty(CpConst.PROPERTY_JCP_LOG);

		CpLogProtocol cpLogProtocol;
		if (SYSTEM_PROPERTY_LOG != null) {//if not null
			if (SYSTEM_PROPERTY_LOG.equals("txt")) {
				// To file
				cpLogProtocol = createLogFromLogDir(".", LOG_TIME_RENAME, LOG_TIME_REMOVE, LOG_LENGTH_RENAME,
				                                    false);
				// The trace type is set on an instance that may be shared, so it changes it for
				// every provider of that directory.
				cpLogProtocol.setTraceType(LogConst.TEXT_LOG);
				return cpLogProtocol;
			} else if (SYSTEM_PROPERTY_LOG.equals("buf")) {
				// To file using buffer
				cpLogProtocol = createLogFromLogDir(".", LOG_TIME_RENAME, LOG_TIME_REMOVE, LOG_LENGTH_RENAME,
				                                    true);
				cpLogProtocol.setTraceType(LogConst.TEXT_LOG);
				return cpLogProtocol;
			} else if (SYSTEM_PROPERTY_LOG.equals("bin")) {
				// To file, binary
				cpLogProtocol = createLogFromLogDir(".", LOG_TIME_RENAME, LOG_TIME_REMOVE, LOG_LENGTH_RENAME,
				                                    false);
				cpLogProtocol.setTraceType(LogConst.OBJECT_LOG);
				return cpLogProtocol;
			} else if (SYSTEM_PROPERTY_LOG.equals("off")) {
				// To disabled logging
				return getDisabledLogProtocol();
			} else if (SYSTEM_PROPERTY_LOG.equals("stdout")) {
				// To standard out
				return getStdoutLogProtocol(LOG_TIME_RENAME, LOG_TIME_REMOVE,
				                            LOG_LENGTH_RENAME);
			}
		}// SYSTEM_PROPERTY_LOG == null

		// Now logging-method will be checked.
		if (LOG_METHOD == CpProviderData.LOG_TXT) {
			// To file
			cpLogProtocol = createLogFromLogDir(logDir, LOG_TIME_RENAME,
			                                    LOG_TIME_REMOVE, LOG_LENGTH_RENAME, false);
			cpLogProtocol.setTraceType(LogConst.TEXT_LOG);
			return cpLogProtocol;

		} else if (LOG_METHOD == CpProviderData.LOG_BUF) {
			// To file using buffer
			cpLogProtocol = createLogFromLogDir(logDir, LOG_TIME_RENAME,
			                                    LOG_TIME_REMOVE, LOG_LENGTH_RENAME, true);
			cpLogProtocol.setTraceType(LogConst.TEXT_LOG);
			return cpLogProtocol;

		} else if (LOG_METHOD == CpProviderData.LOG_BIN) {
			// To file, binary
			cpLogProtocol = createLogFromLogDir(logDir, LOG_TIME_RENAME,
			                                    LOG_TIME_REMOVE, LOG_LENGTH_RENAME, false);
			cpLogProtocol.setTraceType(LogConst.OBJECT_LOG);
			return cpLogProtocol;

		} else if (LOG_METHOD == CpProviderData.LOG_STDOUT) {
			// To standard out
			return getStdoutLogProtocol(LOG_TIME_RENAME, LOG_TIME_REMOVE,
			                            LOG_LENGTH_RENAME);

		} else if (LOG_METHOD == CpProviderData.LOG_OFF) {
			// To disabled logging
			return getDisabledLogProtocol();
		}
		// return default:
		return createLogFromLogDir(logDir, LOG_TIME_RENAME, LOG_TIME_REMOVE,
		                           LOG_LENGTH_RENAME, false);
	}

	/**
	 * Gets the log for a specified directory OR creates one (if needed).
	 * 
	 * @param logDir
	 *            The logDir is the directory in which logging is done.
	 * @param logTimeRename
	 *            Tells when the logs should be renamed.
	 * @param logTimeRemove
	 *            Tells when the logs should be removed.
	 * @param logLenRename
	 *            Tells when the log should be renamed.
	 * @param isBuffered
	 *            Whether a buffered log protocol is used.
	 */
	private synchronized CpLogProtocol createLogFromLogDir(
	                                                            String logDir, long logTimeRename, long logTimeRemove,
	                                                            long logLenRename, boolean isBuffered) throws CpException,
	        NumberFormatException {

		// Protocols are shared per directory, and each entry counts the providers that use it.
		if (m_logDirTable == null) {
			m_logDirTable = new Hashtable();
		}

		// Create CpLogProtocol
		String timeRename = System.getProperty(LogConst.LOG_TIME_RENAME,
		                                       String.valueOf(logTimeRename));
		// As with timeRename, a system property replaces the provider's value. All three settings
		// are passed on as strings.
		String lengthRename = System.getProperty(
		                                         LogConst.LOG_LEN_RENAME,
		                                         String.valueOf(logLenRename));
		String timeRemove = System.getProperty(LogConst.LOG_TIME_REMOVE,
		                                       String.valueOf(logTimeRemove));

		// Log dir (note "." is the directory from which the application
		// runs)
		// (this can be overridden with system property
		// com.ericsson.jcp_log_dir)
		logDir = System.getProperty(LogConst.LOG_DIR, logDir);

		// The key is the directory after the LOG_DIR property override. An empty directory is
		// rejected here.
		if (logDir != null && !logDir.equals("")) {
			LogDirEntry logEntry = (LogDirEntry) m_logDirTable.get(logDir);

			if (logEntry != null) {
				// An existing entry is reused as it is. The new rename/remove settings and the
				// buffered flag are ignored.
				logEntry.m_numOfProviders++;
			} else {
				logEntry = new LogDirEntry();
				m_logDirTable.put(logDir, logEntry);
				if (!isBuffered) {
					logEntry.m_log = new CpLogProtocol(logDir, timeRename,
					                                   lengthRename, timeRemove);
				} else {
					// Asking for a buffered log for a different directory replaces m_bufferedLog.
					// The old instance stays reachable through its table entry.
					logEntry.m_log = createBufferedLogProtocol(
					                                                logDir, timeRename, lengthRename,
					                                                timeRemove);
				}
				// allow logging
				logEntry.m_log.setCpMessageTrace(true);
			}
			return logEntry.m_log;
		} else { // Not valid logDir
			throw new CpException("Not a valid log directory.",
			                      ErrorEx.CRITICAL, null, CpConst.MSG_ERR, null);
		}
	}

	/**
	 * Gives disabled logging
	 * 
	 * @throws CpException
	 */
	private synchronized DisabledLogProtocol getDisabledLogProtocol() throws CpException {
		if (m_disabledLog == null) {
			m_disabledLog = new DisabledLogProtocol();
		}
		return m_disabledLog;
	}

	private synchronized BufferedLogProtocol createBufferedLogProtocol(
	                                                                String logDir, String timeRename,
	                                                                String lengthRename, String timeRemove) throws CpException {
		if (m_bufferedLog == null || !logDir.equals(m_bufferedLog.m_logDir)) {
			m_bufferedLog = new BufferedLogProtocol(logDir, timeRename, lengthRename,
			                                        timeRemove);
		}
		return m_bufferedLog;

	}

	/**
	 * Gives special stdout logging.
	 * 
	 * @param logTimeRename
	 * @param logTimeRemove
	 * @param logLenRename
	 * @throws CpException
	 * @throws NumberFormatException
	 */
	private synchronized CpLogProtocol getStdoutLogProtocol(long logTimeRename,
	                                                        long logTimeRemove, long logLenRename) throws CpException,
	        NumberFormatException {
		// Created once. Later calls get the same instance whatever settings they pass.
		if (m_stdoutLog == null) {
			m_stdoutLog = new CpLogProtocol(null, String
			                                                    .valueOf(logTimeRename), String.valueOf(logLenRename),
			                                String.valueOf(logTimeRemove));
			m_stdoutLog.setCpMessageTrace(true);
		}
		return m_stdoutLog;
	}
}
