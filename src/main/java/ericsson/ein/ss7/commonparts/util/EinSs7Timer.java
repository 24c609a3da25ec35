package ericsson.ein.ss7.commonparts.util;

import java.util.Vector;

/*
 * <p>Description: EinSs7Timer is a Thread which repeatedly waits for a
 * specific time interval. Each time the interval has elapsed a time-out
 * event will be fired to all registrated listeners, until the timer
 * is stopped. Stopping the timer removes all listeners.</p>
 */

public class EinSs7Timer implements Runnable
{
    /**
     * Constructs an uninitiated EinSs7Timer. It is necessary to initiate
     * its value to time interval . The lowest possible time interval is 1 ms.
     */
    public EinSs7Timer()
    {}

    /**
     * Constructs an initiated EinSs7Timer.
     * @param time The time interval of this EinSs7Timer.
     * The lowest time interval is 1 ms.
     */
    public EinSs7Timer( long time )
        throws EinSs7TimerException
    {
        setTime( time );
    }

    /**
     * Returns the status of the Runnable implementaion and the 
     * life status of the Thread.
     * @return Returns true if the Thread is alive.
     */
    synchronized public boolean isStarted()
    {
        return ( m_thread != null );
    }
    
    /**
     * Returns the status of the initiation time parameter.
     * @return Returns true if the the initiation time value is initiated.
     */
    synchronized public boolean isInitialized()
    {
        return m_init;
    }
    
    /**
     * Sets a new time for the Timer interval and changes the state
     * of the EinSs7Timer to initiated.
     * @param time The new time interval of the EinSs7Timer.
     */
    public void setTime( long time )
        throws EinSs7TimerException
    {
        // Negative times are rejected; zero becomes 1 ms, so setTime(0) makes getTime() return 1
        // and the loop never sleeps for 0.
        if ( time < 0 )
        {
            throw new EinSs7TimerException( "Invalid timer value = "
                                            + time );
        }
        synchronized ( this )
        {
            m_time = time;
            if ( m_time == 0 )
            {
                m_time++;
            }
            m_init = true;
        }
    }

    /**
     * Returns the time interval of the Timer.
     * @return The time interval of the Timer.
     */
    synchronized public long getTime()
            throws EinSs7TimerException
    {
        if ( !m_init )
        {
            throw new EinSs7TimerException( "Time must be initiated" );
        }
        return m_time;
    }

    /**
     * Starts the Timer event.
     */
    synchronized public void start()
            throws EinSs7TimerException
    {
        // A running timer makes start a no-op; listeners must be in place first, because adding or
        // removing them throws while started.
        if ( isStarted() )
        {
            return;
        }
        if ( !m_init )
        {
            throw new EinSs7TimerException( "Time must be initiated" );
        }
        if ( numberOfListeners() == 0 )
        {
            throw new EinSs7TimerException( 
                "At least one listener must be addred!" );
        }
        // Each start creates a new thread; an old thread still sleeping after stop sees that
        // m_thread has changed and exits.
        m_thread = new Thread( this );
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * Stops the Timer event.
     */
    synchronized public void stop()
            throws EinSs7TimerException
    {
        if ( !isStarted() )
        {
            return;
        }
        // With the listeners cleared, start throws until listeners are added again.
        if ( numberOfListeners() > 0 )
        {
            // Remove listeners when timer stops!
            m_listeners.clear();
        }
        // The thread is not interrupted; it finishes its current sleep, fires nothing and exits.
        m_thread = null;
    }

    /**
     * Implements the Runnable run interface. It will wait (sleep) for
     * the Timer time interval and immediately fire time-out event
     * to all listeners. If the timer is started it will execute
     * another time interval.
     */
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        
        while ( m_thread == currentThread )
        {
            // Sleep for a timer
            sleepAndCatch( m_time );
            // Checked again after the sleep, so a timer stopped mid-interval fires no event.
            if ( m_thread == currentThread ) 
            {
                try
                {
                    fireTimeOut();
                }
                catch ( RuntimeException e )
                {
                    // The thread dies: the timer is no longer started
                    synchronized ( this ) { if ( m_thread == currentThread ) m_thread = null; }
                    // Rethrown so that it reaches the thread's uncaught-exception handling.
                    throw e;
                }
            }
        }
    }

    /** 
     * Add an EinSs7TimerListener for this Timer.
     * EinSs7TimerException will be thrown if the Timer is already started.
     * @param listener
     * @throws EinSs7TimerException if timer is already started (not stopped).
     */ 
    synchronized public void addEinSs7TimerListener(
        EinSs7TimerListener listener )
        throws EinSs7TimerException
    {
        if ( this.isStarted() )
        {
            throw new EinSs7TimerException(
                "Cannot add listener when timer is started." );
        }
        if ( !m_listeners.contains( listener ) )
        {
            m_listeners.addElement( listener );
        }
    }

    /** 
     * Retrieves the current number of listeners
     * @return int number of listeners for this Timer
     */ 
    synchronized public int numberOfListeners()
    {
        int number = 0;

        if ( m_listeners != null )
        {
            number = m_listeners.size();
        }
        return number;
    }

    /** 
     * Remove an EinSs7TimerListener for this Timer.
     * EinSs7TimerException will be thrown if the Timer is already started.
     * @param listener
     * @throws EinSs7TimerException if timer is already started (not stopped).
     */ 
    synchronized public void removeEinSs7TimerListener(
        EinSs7TimerListener listener )
        throws EinSs7TimerException
    {
        if ( this.isStarted() )
        {
            throw new EinSs7TimerException( 
                "Cannot remove listener when timer is started." );
        }
        m_listeners.removeElement( listener );
    }

    /**
     * Returns a String representation of the object.
     * @return String representation of the object.
     */
    public String toString()
    {
        String ret = "EinSS7Timer[timeout=" + m_time + " ms ; ";
        ret += "number_of_listeners=" + numberOfListeners() + "; ";
        ret += "state=" + ( m_init ? "INIT]" : "NOT_INIT]" );
        return ret;
    }

    private void sleepAndCatch( long time )
    {
        try
        {
            Thread.sleep( time );
        }
        catch ( InterruptedException intrex )
        {}
    }

    private void fireTimeOut()
    {
        EinSs7TimerListener listener;

        // Iterates over a copy, so a listener may call stop during the callback and the rest of
        // the copy still gets this event.
        Vector localListeners = (Vector)m_listeners.clone();
        for ( int ii = 0; ii < localListeners.size(); ii++ )
        {
            listener = (EinSs7TimerListener)localListeners.elementAt( ii );
            listener.processTimeOut( this );
        }
    }

    /**
     * Volatile because run reads it outside synchronized blocks.
     */
    private volatile Thread m_thread;

    private boolean m_init = false;

    private long m_time;

    private Vector m_listeners = new Vector();
}
