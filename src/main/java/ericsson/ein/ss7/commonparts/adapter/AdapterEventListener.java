package ericsson.ein.ss7.commonparts.adapter;

import java.util.EventListener;

/**
 * <p>
 * AdapterEventListener is an interface with methods for receiving Adapter
 * events. An Adapter holds one AdapterEventListener. When an event occurs,
 * the Adapter invokes one of the methods of the listener.
 * </p> 
 * 
 * <p>
 * The AdapterEventListener contains the following methods:
 * <ul>
 * <li>processAdapterException(AdapterException) handles the AdapterException.</li>
 * <li>processIndication(IndicationEvent) handles the IndicationEvent, an
 * indication received from the peer.</li>
 * <li>processConfirm(ConfirmEvent) handles the ConfirmEvent, an event from the
 * confirmation of the requested operation.</li>
 * </ul>
 * </p> 
 * 
 */
public interface AdapterEventListener extends EventListener {

    /**
     * The processAdapterException(AdapterException e) method handles an
     * error reported by the Adapter.
     * 
     * @param e
     *            an object of the AdapterException class, an error that occurs 
     *            inside the Adapter object or other objects called, within the 
     *            area of the Adapter object.
     */
    public abstract void processAdapterException(AdapterException e);

    /**
     * The processIndication(IndicationEvent ie) method handles an indication
     * received from the peer.
     * 
     * @param ie
     *            an object of the IndicationEvent class.
     */
    public abstract void processIndication(IndicationEvent ie);

    /**
     * The processConfirm(ConfirmEvent ce) method handles the ConfirmEvent, a
     * confirmation of the requested operation.
     * 
     * @param ce
     *            an object of the ConfirmEvent class.
     */
    public abstract void processConfirm(ConfirmEvent ce);
}
