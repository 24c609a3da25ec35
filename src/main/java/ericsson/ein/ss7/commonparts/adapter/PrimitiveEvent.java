/*
 * Event object whose source is the Adapter and which carries one CpMessage. getPrimitiveId reads
 * the primitive by casting that message to CpMessageImpl, so the carried message must be of that
 * class.
 */
package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CpMessage;
import ericsson.ein.ss7.commonparts.CpMessageImpl;

import java.util.EventObject;

public abstract class PrimitiveEvent extends EventObject
{    
    protected PrimitiveEvent(Adapter source, CpMessage cpMsg)
    {
        super(source);
	m_cpMsg = cpMsg;
    }

    public int getPrimitiveId()
    {
	return ((CpMessageImpl)m_cpMsg).getPrimitive();
    }

    protected CpMessage m_cpMsg;
}
