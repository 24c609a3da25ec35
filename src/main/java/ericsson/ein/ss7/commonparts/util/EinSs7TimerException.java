package ericsson.ein.ss7.commonparts.util;

/*
 * <p>
 * Description: Associated with the EinSs7Timer class.</p>
 */

public class EinSs7TimerException extends Exception
{
    /**
     * Creates a new instance of this Exception.
     * @param einSs7ExcText Text String to be associated with the exception.
     */
    public EinSs7TimerException(String einSs7ExcText)
    {
        // Checked exception, so callers of setTime, getTime, start, stop and the listener methods
        // must handle it.
        super( einSs7ExcText );
    }
    
}
