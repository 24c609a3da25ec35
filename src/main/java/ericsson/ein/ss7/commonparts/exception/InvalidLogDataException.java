/*
 * Checked exception that carries only a message, so any method throwing it must declare it.
 */
package ericsson.ein.ss7.commonparts.exception;

public class InvalidLogDataException extends Exception {

    public InvalidLogDataException(String message) {
        super(message);
    }
}
