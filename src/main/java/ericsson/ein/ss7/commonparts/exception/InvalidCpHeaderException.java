/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package ericsson.ein.ss7.commonparts.exception;

public class InvalidCpHeaderException extends RuntimeException {

    public InvalidCpHeaderException(String message) {
        super(message);
    }
}
