/*
 * Describes one timer request: a non-negative duration in milliseconds, the user id and instance
 * id that own it, and opaque user data. The absolute expiry time is fixed from the wall clock when
 * the object is built. All fields are final, so the expiry never shifts after construction.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;
import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;

import java.util.Date;

/**
 * Class to hold information about a timer.
 * <p>
 * A timer has a user, identified by id and instance id.<br>
 * LOCAL_INSTANCE_ID_DEFINED can be used in calls to cancel all timers.
 */
public final class CpTimer
{
	public static final int LOCAL_INSTANCE_ID_DEFINED =
		Integer.MIN_VALUE;

    /**
     * Absolute expiry in milliseconds since the epoch; m_timeout keeps the relative duration the
     * caller gave.
     */
    private final long m_timeoutTime;
    private final long m_timeout;
    private final Object m_userData;
    private final int m_userId;
    private final int m_instanceId;
    
    /**
     * Constructor.
     * Will assume instance id to LOCAL_INSTANCE_ID_DEFINED
     */
    public CpTimer(long timeout, int userId, Object userData)
    	throws CpException
    {
        this(timeout, userId, LOCAL_INSTANCE_ID_DEFINED, userData);
    }
    /**
     * Constructor.
     */
    public CpTimer(long timeout, int userId, int instanceId,
        Object userData) throws CpException
    {
        // A zero timeout is accepted and yields a timer that is already due when created; only
        // negative durations are rejected.
        if(timeout < 0)
        {
            throw new CpException(
    	        "Attempting to create a timer with" +
    	        " negative duration " + timeout,
    	        ErrorEx.MAJOR,
    	        CpConst.MSG_ERR,
    	        null);
        }
        
        this.m_userId = userId;
        this.m_instanceId = instanceId;
        this.m_userData = userData;
        
        this.m_timeout = timeout;
        // Computed last, after validation, so the clock is read only for timers that are actually
        // created.
        m_timeoutTime = calculateTimeoutTime(timeout);
    }
    
    public int getUserId()
    {
        return m_userId;
    }

    public int getInstanceId()
    {
        return m_instanceId;
    }
    
    public Object getUserData()
    {
        return m_userData;
    }
    
    public long getTimeout()
    {
        return m_timeout;
    }
    
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("CP timer [timeout = ");
        result.append(m_timeout);
        result.append(" ms, ");
        result.append("timer's user = ");
        result.append(ModuleIdConverter.convert(m_userId));
        result.append(":");
        result.append(m_instanceId);
        result.append("]");

        return result.toString().toString();
    }
    
    public long getTimeoutTime()
    {
        return m_timeoutTime;
    }
    
    private long calculateTimeoutTime(long timeout)
    {
        Date currentTime = new Date();
        // Example: a clock reading of 1,000,000 ms and a timeout of 500 give an expiry of
        // 1,000,500.
        return currentTime.getTime() + timeout;
    }   
}
