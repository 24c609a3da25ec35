package ericsson.ein.ss7.commonparts.logdaemonmanager;

import ericsson.ein.ss7.commonparts.CpMessageProvider;
import ericsson.ein.ss7.commonparts.exception.LogDaemonException;
import ericsson.ein.ss7.commonparts.logdaemonmanager.logmessage.LogLevel;

/**
 * 
 * Standard implementation of CpLogger interface. For details, see
 * <code>CpAbstractLogger</code>.
 * 
 * @see CpAbstractLogger
 * @see CpLogger
 */
public class CpLoggerImpl extends CpAbstractLogger {
	/**
	 * Validates passed parameters and sets them for the logger.
	 * 
	 * @see CpAbstractLogger
	 * @throws LogDaemonException
	 *             thrown if any parameter has incorrect value
	 */
	CpLoggerImpl(String name, LogLevel logLevel, CpMessageProvider provider)
			throws LogDaemonException {
		// Package-private, so loggers are created inside this package, as CpLoggerContainer does
		// for each allowed name. A null name or an invalid level throws.
		super(name, logLevel, provider);
	}
}
