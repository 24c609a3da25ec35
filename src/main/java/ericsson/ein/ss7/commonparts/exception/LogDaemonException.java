package ericsson.ein.ss7.commonparts.exception;

import ericsson.ein.ss7.commonparts.CpException;

/**
 * Uses the CpException constructor without a message provider.
 */
public class LogDaemonException extends CpException {

    /**
     * Creates the exception, passing all arguments on to CpException.
     *
     * @param message - Error message
     * @param severity - Severity
     * @param context - Context of the error
     * @param errorCode - Error code
     * @param cause - Cause of the exception
     */
    public LogDaemonException(
            String message,
            int severity,
            Object context,
            int errorCode,
            Throwable cause) {
        super(message, severity, context, errorCode, cause);

    }

}
