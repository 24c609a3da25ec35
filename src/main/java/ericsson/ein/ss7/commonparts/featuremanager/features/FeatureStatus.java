package ericsson.ein.ss7.commonparts.featuremanager.features;

/**
 * Compare by equals or intValue, not by reference, because the constructor and valueOf can yield
 * distinct objects with the same id.
 */
public final class FeatureStatus {

    /**
     * Constructor creates new object for status ID.
     * 
     * @param statusID
     */
    public FeatureStatus(final int statusID) {
        m_statusID = statusID;

    }

    /**
     * Helper method to retrieve FeatureStatus object from undefined integer. Undefined values are
     * transferred to FeatureStatuses with received id.
     * 
     * @return FeatureStatus
     * 
     * @see FeatureStatus
     */
    public static FeatureStatus valueOf(final int statusId) {
        FeatureStatus rc = null;

        // Ids 0..2 map to the shared constants. Any other id gets a new object, which validate
        // rejects.
        switch (statusId) {
            case DISABLED_ID:
                rc = DISABLED;
                break;

            case ENABLED_ID:
                rc = ENABLED;
                break;

            case UNKNOWN_ID:
                rc = UNKNOWN;
                break;

            default:
                rc = new FeatureStatus(statusId);
        }

        return rc;
    }

    /**
     * Return required integer value from the FeatureStatus.
     * 
     * @return statusID
     */
    public int intValue() {
        return m_statusID;
    }

    /**
     * Return Feature Status name.
     * 
     * @return status
     */
    public String getStatusName() {
        String rc = "unknown";

        // UNKNOWN (2) and any out-of-range id both print as unknown.
        switch (m_statusID) {
            case DISABLED_ID:
                rc = "disabled";
                break;

            case ENABLED_ID:
                rc = "enabled";
                break;

            default:
                rc = "unknown";
                break;
        }
        return rc;
    }

    /**
     * Checks that the status is either disabled or enabled.
     * 
     * @exception IllegalArgumentException
     *                if the status is neither disabled nor enabled
     */
    public void validate() throws IllegalArgumentException {
        // UNKNOWN is rejected as well; only 0 and 1 may be set.
        if (m_statusID != DISABLED_ID && m_statusID != ENABLED_ID) {
            String errorMessage = "Incorrect feature status (" + m_statusID + ") to set.";
            throw new IllegalArgumentException(errorMessage);
        }

    }

    public String toString() {
        return getStatusName();
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Example: ENABLED (1) hashes to 31 + 1 = 32, and DISABLED (0) to 31.
        result = prime * result + m_statusID;

        return result;
    }

    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (getClass() != object.getClass()) {
            return false;
        }

        FeatureStatus feature = (FeatureStatus) object;

        if (m_statusID != feature.m_statusID) {
            return false;
        }

        return true;
    }

    /**
     * DISABLED state indication
     */
    public static final FeatureStatus DISABLED = new FeatureStatus(FeatureStatus.DISABLED_ID);

    /**
     * ENABLED state indication
     */
    public static final FeatureStatus ENABLED = new FeatureStatus(FeatureStatus.ENABLED_ID);

    /**
     * UNKNOWN state indication
     */
    public static final FeatureStatus UNKNOWN = new FeatureStatus(FeatureStatus.UNKNOWN_ID);

    /**
     * DISABLED status ID
     */
    public static final int DISABLED_ID = 0;

    /**
     * ENABLED status ID
     */
    public static final int ENABLED_ID = 1;

    /**
     * UNKNOWN status ID
     */
    public static final int UNKNOWN_ID = 2;

    /**
     * Feature status ID
     */
    private int m_statusID;

}
