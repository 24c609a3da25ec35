package ericsson.ein.ss7.commonparts.featuremanager.features;

/**
 * This class represents Feature unique identification.
 * 
 * 
 */
public final class FeatureID {

    /**
     * Constructor. Creates FeatureID object.
     * 
     * @param id
     *            Feature identification
     */
    public FeatureID(final int id) {
        // The value is not checked here; call validate to enforce the 0..1 range.
        m_featureID = id;
    }

    /**
     * Obtain and return the value of FeatureID.
     * 
     * @return values indication.
     */
    public int intValue() {
        return m_featureID;
    }

    /**
     * Return FeatureID name for human reading.
     * 
     * @return feature name.
     */
    public String getFeatureName() {
        String rc = "unknown feature";
        String id = "(" + m_featureID + ")";

        // Every valid id is one of the two bounds, so any other value is reported as unknown.
        switch (m_featureID) {
            case FEATURE_ID_NO:
                rc = "MIN featureID value " + id;
                break;

            case FEATURE_ID_MAX:
                rc = "MAX featureID value " + id;
                break;

            default:
                rc = "Unknown featureID value " + id;
                break;
        }
        return rc;
    }

    /**
     * Validate FeatureID value
     * 
     * @exception IllegalArgumentException
     *                if trying to set incorrect value
     */
    public void validate() throws IllegalArgumentException {
        // The range is inclusive: 0 and 1 pass, while -1 and 2 throw.
        if (m_featureID < FEATURE_ID_NO || m_featureID > FEATURE_ID_MAX) {
            StringBuilder errorMessage = new StringBuilder();

            errorMessage.append("Incorrect featureID (");
            errorMessage.append(m_featureID);
            errorMessage.append("). ");
            errorMessage.append("Available feature IDs: ");
            errorMessage.append(FEATURE_ID_NO);
            errorMessage.append("-");
            errorMessage.append(FEATURE_ID_MAX);
            errorMessage.append(".");

            throw new IllegalArgumentException(errorMessage.toString());
        }
    }

    /**
     * Human readable representation of FeatureID.
     * 
     * @return feature name.
     */
    public String toString() {
        return getFeatureName();
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Example: id 1 gives 31 + 1 = 32.
        result = prime * result + m_featureID;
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

        if (getClass() != object.getClass()) {
            return false;
        }

        FeatureID feature = (FeatureID) object;

        if (m_featureID != feature.m_featureID) {
            return false;
        }
        return true;
    }

    /**
     * Feature "no" indication.
     */
    public static final int FEATURE_ID_NO = 0;

    /**
     * Feature "max" indication.
     */
    public static final int FEATURE_ID_MAX = 1;

    /**
     * Feature identification.
     */
    private int m_featureID;

}
