package ericsson.ein.ss7.commonparts;

/**
 * Interface class for classes that can handle timer expirations.
 */
public interface CpTimerUser
{
    /**
     * Implemented by client to handle timer expirations.
     */
    public void processTimeout(CpTimer timer) throws CpException;
}
