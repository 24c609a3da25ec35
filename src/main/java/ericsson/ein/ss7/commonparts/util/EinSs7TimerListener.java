package ericsson.ein.ss7.commonparts.util;

/*
 * <p>
 * Description: EinSs7TimerListener class is used and associated with
 * the EinSs7Timer class.</p>
 */

public interface EinSs7TimerListener
{
    /**
     * Called on the timer's own thread; a RuntimeException thrown here stops the timer.
     */
    public void processTimeOut( EinSs7Timer source );
}
