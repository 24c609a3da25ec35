package ericsson.ein.ss7.commonparts.param.tlv;

/**
 * This class contains those TLV IDs which are used currently for encoding optional 
 * communication message parameters. 
 *
 */
public final class TagId {

    /**
     * Holds only constants. IDs are written as a single octet, so each must lie between 0 and 255.
     */
    private TagId() {
        // Hide constructor
    }
    
    /** Contains the process identifier of the process that is used for a connection. */
    public static final int CP_CONN_PID_BLOCK = 0x10;

    /**
     * Represents a list of those CP functions (or other CP settings) 
     * that a connection expects to use or different CP settings. 
     */
    public static final int CP_CONN_FEATURES_BLOCK = 0x20;
}
