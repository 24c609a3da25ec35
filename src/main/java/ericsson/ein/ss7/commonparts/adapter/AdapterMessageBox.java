/*
 * Lets one caller wait for a reply whose primitive matches an expected value, while other parties
 * put messages into a shared queue. Replies arrive through notifyExpectedMessage. Error
 * indications arrive through notifyErrorMessage as a sentinel followed by the real message.
 * Timeouts arrive from AdapterTimer, which calls notifyTimeout with a second sentinel.
 * waitForMessage arms the timer and takes messages off the queue until it meets a matching
 * primitive, an error sentinel or the timeout sentinel. setExpectedPrimitive must be called before
 * replies are posted, because notifyExpectedMessage refuses any other primitive.
 */
package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CommonPartsFactory;
import ericsson.ein.ss7.commonparts.CpException;
import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageImpl;
import ericsson.ein.ss7.commonparts.util.ObjectQueue;

public class AdapterMessageBox
{
    /**
     * The two sentinel messages are created once here and compared by identity later, so they must
     * stay the same objects for the life of the box.
     */
    public AdapterMessageBox(Adapter adapter) throws AdapterException
    {
	m_adapter = adapter;
	m_mmaTimer = new AdapterTimer(m_adapter, this);
	m_msgQue = new ObjectQueue(1);
	// Runs before the sentinels are built, so a malformed timeout property makes the constructor
	// fail with AdapterException.
	timeoutPropertyInit();
	try {
	    m_timeoutMsg = CommonPartsFactory.getInstance().createCpMessage(0);
	} catch (CpException e) {
	    throw new AdapterException("Could not create CpMessage.", AdapterException.ERR_CP, e);
	}
	try {
	    m_errorMsg = CommonPartsFactory.getInstance().createCpMessage(0);
	} catch (CpException e) {
	    throw new AdapterException("Could not create CpMessage.", AdapterException.ERR_CP, e);
	}
    }



    /***********************************************************************
     ** clearMessageBox
     ***********************************************************************/

    public void clearMessageBox()
    {
	// Drops every queued item, including a stale sentinel left by an earlier timeout or error, so
	// the next wait starts from an empty queue.
	while (false == m_msgQue.isEmpty())
	    m_msgQue.dequeue();
	m_errorIndMessage = null;
	// After a clear no real primitive is expected until setExpectedPrimitive is called again.
	m_expectedPrim = -1;
    }



    /***********************************************************************
     ** getExpectedPrimitive etc
     ***********************************************************************/

    public int getExpectedPrimitive()
    {
	return m_expectedPrim;
    }

    public void setExpectedPrimitive(int primitive)
    {
	m_expectedPrim = primitive;
    }

    public void notifyErrorMessageDelayed(CpMessage message)
    {
	// Stores the message without queuing anything, so a waiting caller is not released by it.
	// waitForMessage overwrites this field when it reads an error pair, and clearMessageBox resets
	// it.
	m_errorIndMessage = message;
    }



    /***********************************************************************
     ** notifyErrorMessage
     ***********************************************************************/

    public synchronized void notifyErrorMessage(CpMessage message)
    {
	// The sentinel and the message are enqueued inside one synchronized call, so they stay
	// adjacent with respect to the other synchronized notify methods. waitForMessage reads the
	// message as the item right after the sentinel.
	m_msgQue.enqueue(m_errorMsg);
	m_msgQue.enqueue(message);
    }


    /***********************************************************************
     ** notifyExpectedMessage
     ***********************************************************************/

    public synchronized void notifyExpectedMessage(CpMessage message)
	throws IllegalArgumentException
    {
        // Requires a CpMessageImpl. A message with any other primitive is refused with
        // IllegalArgumentException instead of being queued.
        if (((CpMessageImpl)message).getPrimitive() != m_expectedPrim)
	    throw new IllegalArgumentException("The primitive type of this message has the wrong type.");
	m_msgQue.enqueue(message);
    }



    /***********************************************************************
     ** notifyTimeout
     ***********************************************************************/

    synchronized /* package */ void notifyTimeout(CpMessage message)
	throws IllegalArgumentException
    {
        // Only this box's own timeout sentinel is accepted, checked by identity.
        if (message != m_timeoutMsg)
            throw new IllegalArgumentException("The type of this message has the wrong type.");
        m_msgQue.enqueue(message);
    }


    /***********************************************************************
     ** waitForMessage
     ***********************************************************************/

    public CpMessage waitForMessage(long maxWaitTimeMillis)
	throws AdapterException
    {   
	// A value from the system property replaces the caller's wait time. Example: a property of
	// 5000 with an argument of 200 starts a 5000 ms timer.
	if (m_timeoutPropertyValue != NO_TIMEOUT_OVERRIDE)
	    maxWaitTimeMillis = m_timeoutPropertyValue;
	m_mmaTimer.startTimer(maxWaitTimeMillis, m_timeoutMsg);
	CpMessage message = null;
        for(;;) {
	    // Each pass takes the next queued item. A message whose primitive differs from
	    // m_expectedPrim is discarded by the continue below.
	    message = (CpMessage)m_msgQue.dequeue();
	    // On the error sentinel the timer is stopped before throwing, and the next queue item is
	    // the indication itself. If that item is null, the exception carries ERR_MMA__BUG instead
	    // of ERR_MMA__ERROR_IND.
	    if (message == m_errorMsg) {
		m_mmaTimer.stopTimer();
		m_errorIndMessage = (CpMessage)m_msgQue.dequeue();
		if (m_errorIndMessage != null)
		    throw new AdapterException("Received an error indication message:\n"
					       +"BEGIN MESSAGE\n"
					       + m_errorIndMessage.toString() + "\n"
					       +"END MESSAGE",
					       AdapterException.ERR_MMA__ERROR_IND,
					       m_errorIndMessage);
		else
		    throw new AdapterException("A bug has been encounterd, please report.",
					       AdapterException.ERR_MMA__BUG);
	    }
	    // The timer listener has already stopped the timer before posting this sentinel, so this
	    // path throws without calling stopTimer.
	    if (message == m_timeoutMsg)
		throw new AdapterException("Timed out before confirmation message arrived.",
					   AdapterException.ERR_MMA__TIMED_OUT);
	    if (((CpMessageImpl)message).getPrimitive() != m_expectedPrim)
		continue;
	    break;
	}
	// Reached only with a message whose primitive matches, and that message is returned.
	m_mmaTimer.stopTimer();
	return message;
    }


    /***********************************************************************
     ** timeoutPropertyInit
     ***********************************************************************/

    private void timeoutPropertyInit()
	throws AdapterException
    {
	// Read once per box, during construction. An absent property leaves the override off, and a
	// non-integer value is wrapped in AdapterException with ERR_MMA__SYSTEM_PROPERTY. A value of
	// -1 behaves the same as no property.
	String timeoutPropertyValue = 
	    System.getProperty("ericsson.ein.ss7.commonparts.adapter.PROPERTY_TIMEOUT");
	try {
	    if (timeoutPropertyValue != null)
		m_timeoutPropertyValue = Integer.parseInt(timeoutPropertyValue);
	} catch (Exception e) {
	    throw new AdapterException("Error while parsing system property.",
				       AdapterException.ERR_MMA__SYSTEM_PROPERTY,
				       e);
	}
    }




    private Adapter m_adapter;
    private AdapterTimer m_mmaTimer;
    private ObjectQueue m_msgQue;
    /**
     * Starts at 0 from Java defaults and becomes -1 after clearMessageBox. Both
     * notifyExpectedMessage and waitForMessage compare primitives against it.
     */
    private int m_expectedPrim;
    private CpMessage m_errorIndMessage = null;
    private CpMessage m_timeoutMsg;
    private CpMessage m_errorMsg;
    private long m_timeoutPropertyValue = NO_TIMEOUT_OVERRIDE;
    /**
     * Marks that the system property supplied no wait time.
     */
    private static final long NO_TIMEOUT_OVERRIDE = -1;

}
