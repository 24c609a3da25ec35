package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.transport.CpTransport;

/**
 * This interface is used to notify about results of connection
 * estabilishing process.
 */
interface TransportCtrl {
    
    /**
     * Called if connection established succesfully on transport layer.
     * @param transport Succesfully opened CpTransport.
     */
    void onTransportOpened(CpTransport transport);
    
    /**
     * Called if connection failed to be established on transport layer.
     * @param transport Failed CpTransport.
     */
    void onTransportFailed(CpTransport transport);
}
