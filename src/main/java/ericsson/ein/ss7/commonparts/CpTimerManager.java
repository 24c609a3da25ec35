package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.Tools;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class to CpProvider.
 * Handles timer instances.
 */
public final class CpTimerManager implements Runnable
{
	/**
	 * run loops only while this equals the running thread, so setting it to null or replacing it
	 * ends that thread's loop.
	 */
	private volatile Thread m_thread;
    private final CpTimerUser m_user;
    /**
     * Kept sorted by ascending timeout time. Null before start and after stop: then addTimer
     * throws and the other methods return at once.
     */
    private List m_timers;
    private final CpMessageProvider m_provider;

    /**
     * Constructor.
     */
    public CpTimerManager(CpTimerUser user, CpMessageProvider provider)
    {
        m_user = user;
        m_provider = provider;
    }

    /**
     * Method from the Runnable interface.
     * Implements processing of expired timers.
     */
    public synchronized void run()
    {
        // The whole loop holds this monitor. wait() releases it, so other threads can add and
        // remove timers while this thread sleeps.
        Thread currentThread = Thread.currentThread();

        while(m_thread == currentThread)
        {
        	// No timers.  Wait until something is added to the timer thread
            if(m_timers.isEmpty())
            {
            	// Sleeps with no time limit until addTimer or a removal calls notify().
            	waitAndCatch(0);
                continue;
            }

            // The head of the list is always the earliest timer.
            CpTimer timer = (CpTimer) m_timers.get(0);
            
            // Check for the timer used to stop the timer manager thread
            if(timer.getUserData() == this)
            {
                // Stop marker reached: timers still queued behind it are dropped, and later
                // addTimer calls throw.
                m_thread = null;
                m_timers = null;
                continue;
            }
            
            Date currentTime = new Date();

            long remainingMillis =
                timer.getTimeoutTime() - currentTime.getTime();

            // Timer has expired
            if(remainingMillis <= 0)
            {
                try
                {                
                    // Called while holding this monitor, so the handler may add or remove timers
                    // on this thread. A CpException is only logged; any other exception ends the
                    // thread.
                    m_user.processTimeout(timer);
                }
                catch(CpException ex)
                {
                	if (LogConst.LOG_ON) IPCLOG(
            	        "(run) unexpected error!" + "\n" +
            	        Tools.getStackTrace(ex));
                }

                // Removed after processing even if the handler failed, so a failing timer never
                // fires twice.
                removeTimer(timer);
                continue;
            }

            // Wakes at the head timer's deadline, or earlier when notified. The remaining time is
            // recomputed on every pass.
            waitAndCatch(remainingMillis);
        }
    }

    /**
     * Starts the timer thread.
     */
    public void start()
    {
        // The list is created before the thread starts, so run never sees null. Calling start
        // again drops pending timers, and the old thread exits on its next wake-up.
        m_timers = new LinkedList();
        m_thread = new Thread (this, "CpTimerManagerThread:"
                +m_provider.getProviderName());
        // Daemon, so a running timer thread does not keep the JVM alive.
        m_thread.setDaemon(true);
        m_thread.start();
        if (LogConst.LOG_ON) IPCLOG("Timer thread started");
    }

    /**
     * Stops the timer thread. Uses a timer with
     * this manager as user data.
     */
    public void stop()
    {
        try
        {
            // Stopping is asynchronous. The zero-timeout marker is sorted after timers that are
            // already due, so those still fire first. Before start, addTimer throws and the
            // fallback below applies.
            addTimer(new CpTimer(0, -1, CpTimer.LOCAL_INSTANCE_ID_DEFINED,
                    this));
        }
        catch(CpException ex)
        {
        	if (LogConst.LOG_ON) IPCLOG(
    	        "(stop) unexpected error stopping timer manager!" +
    	        " Destroy timers!" +
    	        "\n" +
    	        Tools.getStackTrace(ex));

        	// Stop timer manager "ungracefully"
        	m_timers = null;
        	m_thread = null;
        }
        // Logged as soon as the marker is queued; the thread may still be running.
        if (LogConst.LOG_ON) IPCLOG("Timer thread stopped");
    }

    /**
     * Cancels timers for a user according to userId. All instances
     * of the user with the specified userId are cancelled.
     */
    public synchronized void cancelTimersForUser(int userId)
    {
        cancelTimersForUser(userId, CpTimer.LOCAL_INSTANCE_ID_DEFINED);
    }

    /**
     * Cancels timers for a user according to userId and instanceId.
     */
    synchronized void cancelTimersForUser(int userId, int instanceId)
    {
        if(m_timers == null || m_timers.isEmpty())
        {
            return;
        }

        boolean wasRemoved = false;
        // Walks backwards so that removing an entry does not shift entries still to be visited.
        for(int index = m_timers.size() - 1; index > -1; index--)
        {
            CpTimer timer = (CpTimer) m_timers.get(index);

            if(timer.getUserId() != userId)
            {
                continue;
            }

            // A timer is kept only when a specific instance is given and the timer has a different
            // specific instance.
            if(instanceId != CpTimer.LOCAL_INSTANCE_ID_DEFINED &&
                timer.getInstanceId() != instanceId &&
                timer.getInstanceId() != CpTimer.LOCAL_INSTANCE_ID_DEFINED)
            {
                continue;
            }

            m_timers.remove(timer);
            wasRemoved = true;
        }

        if(wasRemoved && m_thread != null)
        {
            // Notify self for new event
            Thread currentThread = Thread.currentThread();

            // The timer thread re-reads the list on its next pass, so only other threads need to
            // wake it.
            if(m_thread != currentThread)
            {
                notify();
            }
        }
    }

    /**
     * Adds a timer. When the timer expires,
     * CpTimerUser.processTimeout is called
     * with the timer instance as input parameter.
     */
    public synchronized void addTimer(CpTimer timer)
    	throws CpException
    {
    	if(m_timers == null)
        {
    	    throw new CpException(
        		"Timer functionality not started '" +
        		null + "'",
            	ErrorEx.MAJOR,
            	CpConst.MSG_ERR,
            	null);
        }

        // Locate the index where the timer shall be inserted
        // according to timer timeout time
        int index = 0;
        // A new timer goes after every timer with an equal or earlier time, so equal deadlines
        // fire in insertion order. Example: times 100, 200, 200, 300 and a new 200 give index 3.
        if(!m_timers.isEmpty())
        {
            for(index = 0; index < m_timers.size(); index++)
            {
                CpTimer indexTimer = (CpTimer) m_timers.get(index);

                if(timer.getTimeoutTime() < indexTimer.getTimeoutTime())
                {
                    break;
                }
            }
            m_timers.add(index, timer);
        }
        else
        {
            m_timers.add(0, timer);
        }

        if(m_thread != null)
        {
            // Notify timer thread for new event.
            // No need to call notify() unless the thread is active
            Thread currentThread = Thread.currentThread();
            if(m_thread != currentThread)
            {
                notify();
            }
        }
    }

    /**
     * Removes a specified timer.
     */
    public synchronized void removeTimer(CpTimer timer)
    {
        if(m_timers == null)
        {
            return;
        }

        m_timers.remove(timer);

        if(m_thread != null)
        {
            // Notify timer thread for new event.
            // No need to call notify() unless the thread is active
            Thread currentThread = Thread.currentThread();
            if(m_thread != currentThread)
            {
                notify();
            }
        }
    }

    /**
     * Interrupts are ignored. run re-checks its thread and the list afterwards, so an interrupt
     * alone never stops the thread.
     */
    private void waitAndCatch(long millis)
    {
        try
        {
        	if (millis > 0)
        		wait(millis);
        	else
        		wait();
        }
        catch(InterruptedException ex)
        {
        }
    }
    
    private void IPCLOG(String str)
    {
        try
        {
            // A logging failure is printed to stderr and not rethrown, so logging never stops
            // timer processing.
            m_provider.logInformation(this + ":" + str);
        }
        catch(CpException ex)
        {
            ex.printStackTrace();
        }
    }
}
