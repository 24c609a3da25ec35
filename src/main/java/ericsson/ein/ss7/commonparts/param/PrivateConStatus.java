package ericsson.ein.ss7.commonparts.param;

/**
 * PrivateConStatus indicates the result of an attempt to open a 
 * private connection as integer constants. 
 * 
 */
public final class PrivateConStatus {

    /**
     * Holds one of the PRIVATE_CON_STATUS_ codes below; it is used only to choose the text in
     * getDescription.
     */
    private final int m_id;
    
    /**
     * Successful connection.
     * The port will be connected and can receive/send data over it.
     */
    public static final int PRIVATE_CON_STATUS_OK = 0;

    /**
     * The connection is already set up.
     */
    public static final int PRIVATE_CON_STATUS_BUSY = 1;

    /**
     * One or both userID(s) in the PRIVATE_CON_REQ is/are invalid.
     */
    public static final int PRIVATE_CON_STATUS_USERUNKNOWN = 2;

    /**
     * This connection should not be external, in other words is the server process trying 
     * to set up a connection to itself?
     */
    public static final int PRIVATE_CON_STATUS_USERINTERNAL = 3;

    /**
     * No module on the receiving side that is redirected to this receiving MP owner has opened its port.
     */
    public static final int PRIVATE_CON_STATUS_USERNOTAVAIL = 4;

    /**
     * The receiver detected that PRIVATE_CON_REQ was about to be received, 
     * but it took to long to receive the message from the socket.
     */
    public static final int PRIVATE_CON_STATUS_TIMEOUT = 5;

    /**
     * The calling user is not allowed to connect to this module.
     */
    public static final int PRIVATE_CON_STATUS_USERDISABLED = 6;

    /**
     * The server side is not a Common Parts manager.
     */
    public static final int PRIVATE_CON_STATUS_NO_MGMT = 7;

    /**
     * Used in dynamic registration. The CP manager can't generate an ID. 
     * I.e., all availiable IDs are used up.
     */
    public static final int PRIVATE_CON_STATUS_NO_IDS_AVAIL = 8;

    /**
     * Used in dynamic registration. The CP manager doesn't allow generation of IDs yet. 
     * This result will be sent back until the DYNAMICIDSTIMEOUT timer in the CP manager expires. 
     * The purpose of this timer is to lessen the risk of EINSS7CpUserIdConflictCallback being 
     * called.
     */
    public static final int PRIVATE_CON_STATUS_NOT_ALLOWED = 9;

    /**
     * The connection is already set up, do not block the calling process.
     */
    public static final int PRIVATE_CON_STATUS_BUSY_NON_BLOCK = 10;

    /**
     * Instantiates result based on the actual status.
     * @param id the actual status.
     */
    public PrivateConStatus(final long id) {
        // The code arrives as a long but is narrowed to int, so only its low 32 bits count; for
        // example 0x100000000 becomes 0 and reads as a successful connection.
        m_id = (int)id;
    }
    
    /**
     * Returns the description of this result.
     * @return the description of this result.
     */
    public String getDescription() {
        // Never returns null: every path, including the default, assigns a text.
        String description = "";
        
        // Each case label must be one of the constants above. A new status code needs both a
        // constant and a case here, otherwise it falls through to "Unknown Status!". The texts
        // repeat the constants' own descriptions and should be kept in step with them.
        switch (m_id) {
            case PRIVATE_CON_STATUS_OK:
                description = "Successful connection";
                break;
                
            case PRIVATE_CON_STATUS_BUSY:
                description = "The connection is already set up";
                break;
                
            case PRIVATE_CON_STATUS_USERUNKNOWN:
                description = "One or both userID(s) in the PRIVATE_CON_REQ is/are invalid";
                break;
                
            case PRIVATE_CON_STATUS_USERINTERNAL:
                description = "This connection should not be external";
                break;
                
            case PRIVATE_CON_STATUS_USERNOTAVAIL:
                description = "No module on the receiving side that is redirected " +
                        "to this receiving MP owner has opened its port";
                break;
                
            case PRIVATE_CON_STATUS_TIMEOUT:
                description = "The receiver detected that PRIVATE_CON_REQ was about to be received, " +
                        "but it took to long to receive the message from the socket";
                break;
                
            case PRIVATE_CON_STATUS_USERDISABLED:
                description = "The calling user is not allowed to connect to this module";
                break;
                
            case PRIVATE_CON_STATUS_NO_MGMT:
                description = "The server side is not a Common Parts manager";
                break;
                
            case PRIVATE_CON_STATUS_NO_IDS_AVAIL:
                description = "Used in dynamic registration. The CP manager can't generate an ID. " +
                        "I.e., all availiable IDs are used up.";
                break;
                
            case PRIVATE_CON_STATUS_NOT_ALLOWED:
                description = "Used in dynamic registration. The CP manager doesn't allow generation of IDs yet. " +
                        "This result will be sent back until the DYNAMICIDSTIMEOUT timer in the CP manager expires. " +
                        "The purpose of this timer is to lessen the risk of EINSS7CpUserIdConflictCallback being called" +
                        "Indicates that.";
                break;
                
            case PRIVATE_CON_STATUS_BUSY_NON_BLOCK:
                description = "The connection is already set up, do not block the calling process";
                break;
                
            // Any code outside 0 to 10, including negative values, ends up here; no exception is
            // thrown.
            default:
                description = "Unknown Status!";
                break;
        }
        
        return description;
    }
}
