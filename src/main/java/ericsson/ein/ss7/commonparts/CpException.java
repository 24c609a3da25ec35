package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

import java.io.Serializable;

/**
 * An exception in the Connection Protocol.
 * <p>
 * Connection Protocol exceptions are catched and re-thrown as a
 * CpException, so that each thread <i>must</i> handle this and 
 * decide if it a catastrophical error or not.
 */

public class CpException extends ErrorEx implements Serializable
{
    /**
     * Fixed value, so the serialized form keeps the same class version across recompiles unless
     * this number is changed.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Stays null unless set by the six-argument constructor, by setProvider, or copied from
     * another CpException.
     */
    private CpMessageProvider m_provider;

	/**
   	 * @param errorMessage
   	 * @param severity
   	 * @param errorCode
   	 * @param cause
   	 */
    public CpException(String errorMessage, int severity, int errorCode, Throwable cause)
    {
		// The info passed on is null; the provider is left unset.
		super (errorMessage, severity, null, errorCode, 0L, cause, true);
    }

    public CpException(String errorMessage, int severity, Object info, int errorCode, Throwable cause)
    {
		super (errorMessage, severity, info, errorCode, 0L, cause, true);
    }

	/**
	 * @param provider the provider the exception relates to
	 */
	public CpException(String errorMessage, int severity, Object info, int errorCode,
						Throwable cause, CpMessageProvider provider)
	{
		// Same arguments as the five-argument constructor, plus the provider.
		super(errorMessage, severity, info, errorCode, 0L, cause, true);
		setProvider(provider);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param cpException the exception to copy
	 */
	public CpException(CpException cpException)
	{
		super(cpException);
		// The provider reference itself is copied, so both exceptions point to the same provider
		// object.
		setProvider(cpException.getProvider());
	}

	public CpMessageProvider getProvider() {
		return m_provider;
	}

	/**
	 * @param provider The provider to set.
	 */
	public void setProvider(CpMessageProvider provider) {
		// Accepts null, which leaves the exception without a provider.
		m_provider = provider;
	}
}
