package ericsson.ein.ss7.commonparts.exception;

import ericsson.ein.ss7.commonparts.CpException;

public class LogDaemonException extends CpException {

    /**
     * Creates the exception, passing all arguments on to CpException.
     *
     * @param moduleName - Module name
     * @param moduleId - Module code
     * @param prevStatus - Previous status
     * @param cpErrorCode - Error code
     * @param cause - Cause of the exception
     */
    public LogDaemonException(
            String moduleName,
            int moduleId,
            Object prevStatus,
            int cpErrorCode,
            Throwable cause) {
        super(moduleName, moduleId, prevStatus, cpErrorCode, cause);

    }

}
