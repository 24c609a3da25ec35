package ericsson.ein.ss7.commonparts.exception;

import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessageProvider;

public class HeartbeatLostException extends CpException {

    /**
     * Creates the exception, passing all arguments on to CpException.
     *
     * @param moduleName - Module name
     * @param moduleId - Module code
     * @param prevStatus - Previous status
     * @param cpErrorCode - Error code
     * @param cause - Cause of the exception
     * @param messageProvider - Message provider
     */
    public HeartbeatLostException(
            String moduleName,
            int moduleId,
            Object prevStatus,
            int cpErrorCode,
            Throwable cause,
            CpMessageProvider messageProvider) {
        super(moduleName, moduleId, prevStatus, cpErrorCode, cause, messageProvider);

    }

}
