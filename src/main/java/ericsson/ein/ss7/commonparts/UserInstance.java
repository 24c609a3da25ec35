package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;

import java.io.Serializable;

/**
 * The UserInstance identifies a user of module protocol in particular node.
 * @see UserInstanceMap
 */
public final class UserInstance implements Serializable {

    static final long serialVersionUID = 1257232684415314085L;

    private final Integer m_user;
    private final int m_instanceId;

    /**
     * Constructor
     * @param user int user id.
     * @param instanceId int the Instance ID.
     */
    public UserInstance(Integer user, int instanceId) {
        m_user = user;
        m_instanceId = instanceId;
    }

    /**
     *  Gets the User Identifier.
     * @return Integer Value.
     */
    public Integer getUser() {
        return m_user;
    }

    /**
     *  gets the Instance ID of a specific user.
     * @return int Instane ID.
     */
    public int getInstanceId() {
        return m_instanceId;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UserInstance)) {
            return false;
        }

        UserInstance other = (UserInstance) obj;
        // Both fields must match, consistent with hashCode.
        return m_user.equals(other.m_user) && m_instanceId == other.m_instanceId;
    }

    public int hashCode() {
        // For example, user 5 and instance 2 give 17 + 37*5 + 2 = 204, since Integer's hash is its
        // value.
        int result = 17;
        result += 37 * m_user.hashCode();
        result += m_instanceId;

        return result;
    }

    public String toString() {
        return ModuleIdConverter.convert(m_user.intValue()) + "-" + m_instanceId;
    }
}
