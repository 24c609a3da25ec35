package ericsson.ein.ss7.commonparts;

import java.util.EventObject;

/**
 * This class is responsible for handling an event in the Connection
 * Protocol (CP).
 * <p>
 * When a CpEvent is forwarded by CP to the client it is done by the
 * <code>processCpEvent(CpEvent event)</code> method. The type of event is
 * indicated by a particular integer value, either
 * <code>CP_EVENT_TYPE_TIMER</code> or <code>CP_EVENT_TYPE_PROCESS</code>.
 */

public abstract class CpEvent extends EventObject
{
	/* The event type can be one of those identified by the below constants. */
	private final int m_eventType;
	
	/**
	 * Constructor which accepts the event source and the event type.
	 *  
	 * @param jcpListener The source of the event.
	 * @param cpEventType The event type (timer or forwarded data event).
	 */
	protected CpEvent(Object jcpListener, int cpEventType)
	{
		// EventObject rejects a null source with IllegalArgumentException.
		super(jcpListener);
		// The type is stored unchecked; callers are expected to pass CP_EVENT_TYPE_TIMER or
		// CP_EVENT_TYPE_PROCESS.
		m_eventType = cpEventType;
	}

	/** Every event passed to <code>processCpEvent()</code>
	 * has one of two event types defined by constants.
	 * 
	 * @return The selected event type (<code>CP_EVENT_TYPE_TIMER</code> or 
	 *         <code>CP_EVENT_TYPE_PROCESS</code>).
	 */
	public final int getCpEventType()
	{
		return m_eventType;
	}
	
	/**
	 * The value of the user parameter of the timer that triggered the
	 * timeout event. Implemented by child classes.
	 * 
	 * @return User id of the timer that triggered the event.
	 */
	public abstract int getUserId();
	
	/**
	 * The value of the instance parameter of the timer that triggered the
	 * timeout event.
	 * 
	 * @return Instance id of the timer that triggered the event.
	 */
	public abstract int getInstanceId();
}
