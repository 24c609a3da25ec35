package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

/**
 * Base class for exceptions used to inform a message user of an error.
 */
public abstract class CpUserException extends CpException
{
    public CpUserException(String text, int errorCode, CpMessageUser messageUser,
		Throwable cause)
	{
		// Severity is always ErrorEx.MAJOR; subclasses choose only the text, code, user and cause.
		super(text, ErrorEx.MAJOR, messageUser, errorCode, cause);
	}
}
