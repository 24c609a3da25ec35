/*
 * Abstract PrimitiveEvent for indication messages that only passes the adapter and message up to
 * its parent.
 */
package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CpMessage;

public abstract class IndicationEvent extends PrimitiveEvent
{
    protected IndicationEvent(Adapter source, CpMessage cpMsg)
    {
        super(source, cpMsg);
    }
}
