package ericsson.ein.ss7.commonparts.featuremanager.features;

/**
 * Class represent an id of instance type such as OAM, FE, BE or USER.
 * 
 * 
 */
public class InstanceType {

    /**
     * Instantiate an id for InstanceType.
     * 
     * @param instanceID
     *            of InstanceTtype.
     */
    public InstanceType(final int instanceID) {
        // The value is not range-checked here; validate enforces 0..3.
        m_instanceID = instanceID;
    }

    /**
     * Obtain and return the value of InstanceType.
     * 
     * @return values indication.
     */
    public int intValue() {
        return m_instanceID;
    }

    /**
     * Validate InstanceType id.
     * 
     * @exception IllegalArgumentException
     *                If trying to set incorrect value
     */
    public void validate() throws IllegalArgumentException {
        // The bounds are inclusive. MAX_ID equals USER_ID, so the message lists 0, 1, 2, 3.
        if (m_instanceID < MIN_ID || m_instanceID > MAX_ID) {

            StringBuilder message = new StringBuilder();
            message.append("Incorrect InstanceTypeID (");
            message.append(m_instanceID);
            message.append("). ");
            message.append("Available instance IDs: ");
            message.append(OAM_ID);
            message.append(", ");
            message.append(FE_ID);
            message.append(", ");
            message.append(BE_ID);
            message.append(", ");
            message.append(MAX_ID);
            message.append(".");

            throw new IllegalArgumentException(message.toString());
        }
    }

    
    public String toString() {
        
        String strType = "";
        String strId = "(" + m_instanceID + ")";
        
        // Values outside 0..3 still print with their number rather than throwing.
        switch (m_instanceID) {
            case OAM_ID:
                strType = "OAM" + strId;
                break;
            case FE_ID:
                strType = "FE" + strId;
                break;
            case BE_ID:
                strType = "BE" + strId;
                break;
            case USER_ID:
                strType = "USER" + strId;
                break;

            default:
                strType = "Unknown instance type " + strId;
                break;
        }
        return strType;
    }
    
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + m_instanceID;

        return result;
    }
    
    /**
     * Standard equals implementation. 
     * 
     * @return if equals
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        // getClass rather than instanceof. The class is not final, so a subclass instance never
        // equals a base instance with the same id.
        if (getClass() != object.getClass()) {
            return false;
        }

        InstanceType type = (InstanceType) object;

        if (m_instanceID != type.m_instanceID) {
            return false;
        }

        return true;
    }

    /**
     * Minimum InstanceType ID indication. 
     */
    private static final int MIN_ID = 0;
    
    /**
     * OAM ID indication. 
     */
    public static final int OAM_ID = 0;

    /**
     * FE ID indication. 
     */
    public static final int FE_ID = 1;

    /**
     * BE ID indication. 
     */
    public static final int BE_ID = 2;

    /**
     * USER ID indication. 
     */
    public static final int USER_ID = 3;
    
    /**
     * Maximum InstanceType ID indication. 
     */
    private static final int MAX_ID = 3;
    
    /**
     * Instance ID value. 
     */
    private int m_instanceID;

}
