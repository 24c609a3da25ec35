/*
 * Drives the timeout for AdapterMessageBox. startTimer remembers the box's timeout sentinel and
 * starts a fresh EinSs7Timer. When that timer fires, the inner listener stops it and posts the
 * sentinel back through notifyTimeout. stopTimer releases the current timer, so a later startTimer
 * always builds a new one. Failures in the listener go to the adapter's reportError.
 */
package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.util.EinSs7Timer;
import ericsson.ein.ss7.commonparts.util.EinSs7TimerException;
import ericsson.ein.ss7.commonparts.util.EinSs7TimerListener;

class AdapterTimer
{

    public AdapterTimer(Adapter mmAdapter, AdapterMessageBox msgBox)
    {
        m_mmAdapter = mmAdapter;
	m_msgBox = msgBox;
    }



    /***********************************************************************
     ** startTimer
     ***********************************************************************/

    public void startTimer(long timeMillis, CpMessage timeoutMsg)
	throws AdapterException
    {
	m_timeoutMsg = timeoutMsg;
	// startNewTimer replaces m_timer without stopping the timer it held, so a running timer should
	// be stopped before starting again.
	startNewTimer(timeMillis);
    }

    

    /***********************************************************************
     ** stopTimer
     ***********************************************************************/

    public void stopTimer()
	throws AdapterException
    {
        try { 
	    if (null != m_timer)
		m_timer.stop();
	    // Clearing the reference makes a second stopTimer call do nothing, such as the box's call
	    // after a timeout has already stopped the timer.
	    m_timer = null;
	} catch (EinSs7TimerException timerException) {
	    throw new AdapterException("Could not stop the timer.", AdapterException.ERR_TIMER, timerException);
	}
    }



    /***********************************************************************
     ** startNewTimer
     ***********************************************************************/

    private void startNewTimer(long time_millis)
	throws AdapterException
    {
        try {
            m_timer = new EinSs7Timer(time_millis);
            // The same listener instance is registered on every timer this object creates.
            m_timer.addEinSs7TimerListener(m_mmaEinSs7TimerListener);
            m_timer.start();
        } catch (EinSs7TimerException timerException) {
            throw new AdapterException("Could not create and start a new timer.",
                                           AdapterException.ERR_TIMER,
					   timerException);
        }
    }


    /***********************************************************************
     * INNER CLASS: MmaEinSs7TimerListener
     ***********************************************************************/
    
    private class MmaEinSs7TimerListener
	implements EinSs7TimerListener
    {
	
	public void processTimeOut(EinSs7Timer einSs7Timer)
	{
	    try {
		// Stopping first clears m_timer before the box is notified. Any exception from stopping or
		// from notifyTimeout is reported to the adapter instead of being thrown back to the timer.
		stopTimer();
		m_msgBox.notifyTimeout(m_timeoutMsg);
	    } catch (Exception e) {
		m_mmAdapter.reportError(e);
	    }
	}
    }



    private Adapter m_mmAdapter;
    private AdapterMessageBox m_msgBox;
    private EinSs7Timer m_timer = null;
    private MmaEinSs7TimerListener m_mmaEinSs7TimerListener =
	new MmaEinSs7TimerListener();
    /**
     * Set by startTimer and posted on expiry. It must be the box's own timeout message, or
     * notifyTimeout rejects it.
     */
    private CpMessage m_timeoutMsg;
}
