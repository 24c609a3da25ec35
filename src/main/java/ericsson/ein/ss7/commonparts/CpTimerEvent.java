/*
 * Wraps an expired CpTimer in a CpEvent of type CP_EVENT_TYPE_TIMER, and answers user id and
 * instance id queries by asking the wrapped timer.
 */
package ericsson.ein.ss7.commonparts;

/**
 * Event that is dispatched when a timer has expired.
 */
public class CpTimerEvent extends CpEvent
{
    /** Event id */
    public static final int CP_EVENT_TYPE_TIMER = 0;

    private final CpTimer m_timer;

    public CpTimerEvent(Object source, CpTimer timer)
    {
        // The event type is fixed; the source is whatever object raised the event.
        super(source, CP_EVENT_TYPE_TIMER);
        m_timer = timer;
    }

    public CpTimer getCpTimer()
    {
        return m_timer;
    }

    public int getUserId()
    {
        return m_timer.getUserId();
    }

    public int getInstanceId()
    {
        return m_timer.getInstanceId();
    }

    public String toString()
    {
        return "Timer event: " + m_timer + ", source = " + getSource();
    }
}
