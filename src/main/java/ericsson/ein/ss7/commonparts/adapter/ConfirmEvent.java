/*
 * Abstract PrimitiveEvent for confirmation messages that only passes the adapter and message up to
 * its parent.
 */
package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CpMessage;

public abstract class ConfirmEvent extends PrimitiveEvent {

    protected ConfirmEvent(Adapter source, CpMessage cpMsg)
    {
        super(source, cpMsg);
    }

}
