package ericsson.ein.ss7.commonparts;

/**
 * Base class for exceptions used to inform a message user of an error.
 */
public abstract class CpUserException extends CpException
{
    public CpUserException(String text, int cp_cause, CpMessageUser messageUser,
		Throwable cause)
	{
		super(text, 3, messageUser, cp_cause, cause);
	}
}
