package ericsson.ein.ss7.commonparts.adapter;

import ericsson.ein.ss7.commonparts.CpMessage;

/** 
 * Interface to be implemented by a MessageCollector.
 *
 */
public interface MessageCollector
{
    /**
     * Implementations may throw AdapterException to refuse a message.
     */
    void collectMessage(CpMessage message)
	throws AdapterException;

    boolean isMoreMessages();
}
