package ericsson.ein.ss7.commonparts.featuremanager.features;

import ericsson.ein.ss7.commonparts.featuremanager.features.be.BeFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.fe.FeFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.oam.OamFeature;
import ericsson.ein.ss7.commonparts.featuremanager.features.user.UserFeature;

/**
 * Abstract implementation of Feature interface
 * 
 */
public abstract class AbstractFeature implements Feature {

    /**
     * Constructs Feature object with defined featureId, instanceTypeId, process and stack status
     * handlers.
     * 
     * @param featureId
     *            Feature unique identification
     * @param instanceTypeId
     *            instance type such as OAM, FE, BE, User
     * @param processHandler
     *            Handler to manage feature state per process. If processHandler is null than
     *            default handler used.
     * @param stackHandler
     *            Handler to manage feature state per stack. If stackHandler is null than default
     *            handler used
     */
    public AbstractFeature(final FeatureID featureId,
                           final InstanceType instanceTypeId,
                           final FeatureProcessStatusHandler processHandler,
                           final FeatureStackStatusHandler stackHandler) {
        // Null handlers are replaced by defaults bound to this feature, so with the setters as
        // shown neither handler getter returns null.
        setFeatureId(featureId);
        setInstanceType(instanceTypeId);
        setProcessHandler(processHandler);
        setStackHandler(stackHandler);
    }

    /**
     * Helper method to create Feature instance depending on instanceTypeID.
     * 
     * @param id
     *            FeatureID
     * @param type
     *            InstanceType
     * @return Feature, or null for an unknown instance type
     */
    public static Feature createFeature(final FeatureID id, final InstanceType type) {
        Feature rc = null;

        // A null type throws NullPointerException here. An id outside 0..3 falls to the default
        // branch and returns null.
        switch (type.intValue()) {
            case InstanceType.OAM_ID:
                rc = OamFeature.createOamFeature(id);
                break;
            case InstanceType.FE_ID:
                rc = FeFeature.createFeFeature(id);
                break;
            case InstanceType.BE_ID:
                rc = BeFeature.createBeFeature(id);
                break;
            case InstanceType.USER_ID:
                rc = UserFeature.createUserFeature(id);
                break;

            default:
                rc = null;
                break;
        }
        return rc;
    }

    /**
     * Returns FeatureProcessStatusHandler uses to get access to process feature handling interface.
     * 
     * @return FeatureProcessStatusHandler
     */
    @Override
    public FeatureProcessStatusHandler getProcessFeatureHandler() {
        return m_processHandler;
    }

    /**
     * Returns FeatureStackStatusHandler uses to get access to stack feature handling interface.
     * 
     * @return FeatureStackStatusHandler
     */
    @Override
    public FeatureStackStatusHandler getStackFeatureHandler() {
        return m_stackHandler;
    }

    /**
     * Returns feature ID.
     * 
     * @return FeatureID
     */
    @Override
    public FeatureID getFeatureId() {
        return m_featureId;
    }

    /**
     * Returns instance type ID.
     * 
     * @return InstanceType
     */
    @Override
    public InstanceType getInstanceType() {
        return m_instanceTypeId;
    }

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append("Feature [");
        sBuilder.append(" id ");
        sBuilder.append(m_featureId);
        sBuilder.append(", type: ");
        sBuilder.append(m_instanceTypeId);

        return sBuilder.toString();
    }

    /**
     * Validate Features properties. Sub class may be extended this method with its specific
     * methods.
     * 
     * @exception IllegalArgumentException
     *                if feature ID or instance type is null or out of range
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Both fields are checked in turn. The feature id must lie in 0..1 and the type in 0..3,
        // otherwise the nested validate throws.
        if (getFeatureId() == null) {
            throw new IllegalArgumentException("(validation) Feature ID can not be null");
        } else {
            getFeatureId().validate();
        }

        if (getInstanceType() == null) {
            throw new IllegalArgumentException("(validation) Instance type can not be null");
        } else {
            getInstanceType().validate();
        }

    }

    /**
     * Uses the same two fields as equals, so equal features hash alike, and handlers are ignored.
     * Example: a null id and a null type give 31 * 31 = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int results = 1;

        results = prime * results + ((m_featureId == null) ? 0 : m_featureId.hashCode());
        results = prime
                  * results
                  + ((m_instanceTypeId == null) ? 0 : m_instanceTypeId.hashCode());

        return results;
    }

    /**
     * Checks whether this object equals to or is equal to passed object.
     * 
     * @return true if the objects are equal
     * @param object
     *            an object to compare with
     * 
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        // instanceof rather than getClass, so features of different subclasses are equal when
        // their id and type match.
        if (object instanceof AbstractFeature == false) {
            return false;
        }

        AbstractFeature feature = (AbstractFeature) object;

        // Handlers take no part in equality.
        if (m_featureId == null) {
            if (feature.m_featureId != null) {
                return false;
            }
        } else if (!m_featureId.equals(feature.m_featureId)) {
            return false;
        }

        if (m_instanceTypeId == null) {
            if (feature.m_instanceTypeId != null) {
                return false;
            }
        } else if (!m_instanceTypeId.equals(feature.m_instanceTypeId)) {
            return false;
        }

        return true;
    }

    /**
     * Sets feature Id.
     * 
     * @param featureId
     *            FeatureID object
     */
    protected void setFeatureId(final FeatureID featureId) {
        m_featureId = featureId;
    }

    /**
     * Sets instance type ID
     * 
     * @param instanceTypeId
     *            InstanceType object
     */
    protected void setInstanceType(final InstanceType instanceTypeId) {
        m_instanceTypeId = instanceTypeId;
    }

    /**
     * Sets Process handler. If passed handler equals to null than used default. Received processed
     * handler's assigned to this feature.
     * 
     * @param processHandler
     *            FeatureProcessStatusHandler
     * @see setStackHandler
     */
    protected void setProcessHandler(final FeatureProcessStatusHandler processHandler) {

        // The default handler is bound to this feature and starts with no listener and no process
        // entries.
        if (processHandler == null) {
            m_processHandler = new AbstractFeatureProcessHandler(this);
        } else {
            m_processHandler = processHandler;
        }
    }

    /**
     * Sets Stack handler. If passed handler equals to null than used default. Received stack handler
     * assigned to this feature.
     * 
     * @param stackHandler
     *            FeatureStackStatusHandler
     * @see setProcessHandler
     */
    protected void setStackHandler(final FeatureStackStatusHandler stackHandler) {

        if (stackHandler == null) {
            m_stackHandler = new AbstractFeatureStackHandler(this);
        } else {
            m_stackHandler = stackHandler;
        }
    }

    
    /**
     * FeatureID identification
     */
    private FeatureID m_featureId = null;

    /**
     * Feature type such as "OAM", "FE", "BE" and so on
     */
    private InstanceType m_instanceTypeId = null;

    /**
     * Features FeatureProcessStatusHandler
     */
    private FeatureProcessStatusHandler m_processHandler = null;

    /**
     * Features StackStatusHandler
     */
    private FeatureStackStatusHandler m_stackHandler = null;

}
