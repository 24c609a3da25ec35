/*
 * A CpException subtype for internal errors whose constructor forwards the text, severity, related
 * object, error code, cause and provider unchanged to CpException.
 */
package ericsson.ein.ss7.commonparts;

/** Internal Exception class.
 *
 */
public class CpInternalException extends CpException {

    public CpInternalException(String text,
                               int severity,
                               Object object,
                               int errorCode,
                               Throwable origException,
                               CpMessageProvider cpMessageProvider) {
        super(text, severity, object, errorCode, origException, cpMessageProvider);
    }

}
