package ericsson.ein.ss7.commonparts.param;

/**
 * This exception is thrown by the connection parameter store and/or the TLV store in case of any error.
 *
 */
@SuppressWarnings("serial")
public class CpParameterException extends Exception {

}
