package ericsson.ein.ss7.commonparts.param;

/**
 * CpRole indicates the servers role in the protocol
 * as integer constants.
 *
 */
public final class CpRole {

    /**
     * Treat this CP module as it is 
     * not involved whatsoever into the protocol
     * of connection node identifier allocation.
     * This is a default configuration value as well. 
     */
    public static final int EINSSCP_STANDALONE = 0;
    
    /**
     * Common Parts are used in the cluster environment 
     * and current server is a manager that allocates (and stores) 
     * user IDs for the protocol. 
     * Only one server per cluster can be the manager. 
     */
    public static final int EINSSCP_MANAGER = 1;
    
    /**
     * Common Parts are used in the cluster environment 
     * AND current server is not a manager, 
     * so it must immediately connect to the manager server to obtain 
     * the connection node identifier. 
     * This node connection node identifier (and the identifiers of all other nodes
     * which are connected to this one) can't duplicate with other ones from the cluster. 
     * It is important to ensure that each server (except manager) will get 
     * its own unique connection node identifier. 
     */
    public static final int EINSSCP_NOTMANAGER = 2;
}
