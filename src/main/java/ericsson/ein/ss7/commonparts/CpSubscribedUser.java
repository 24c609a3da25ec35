/*
 * Links one subscribed user with the distinct users subscribing to it; the holder counts as empty
 * once the last subscribing user is removed.
 */
package ericsson.ein.ss7.commonparts;

import java.util.LinkedList;
import java.util.List;

public final class CpSubscribedUser {
    private final CpMessageUser m_subscribedUser;
    private final List m_subscribingUsers = new LinkedList();

    /**
     * The subscriber argument becomes the subscribed user and the publisher is its first
     * subscribing user.
     */
    public CpSubscribedUser(CpMessageUser subscriber, CpMessageUser publisher) {
        m_subscribedUser = subscriber;
        addSubscribingUser(publisher);
    }

    public String toString() {
        return new StringBuffer("CpSubscribedUser[").append(m_subscribedUser).
            append("; number of subscriptions = ").
            append(m_subscribingUsers.size()).append("]").toString();
    }

    public void addSubscribingUser(CpMessageUser user) {
        // Duplicates are detected with equals, so the same user is listed once.
        if (!m_subscribingUsers.contains(user)) {
            m_subscribingUsers.add(user);
        }
    }

    public void removeSubscribingUser(CpMessageUser user) {
        if (!m_subscribingUsers.isEmpty() &&
            m_subscribingUsers.contains(user)) {
            m_subscribingUsers.remove(user);
        }
    }

    public boolean isEmpty() {
        return m_subscribingUsers.isEmpty();
    }

    public CpMessageUser getSubscribedUser() {
        return m_subscribedUser;
    }

    /**
     * Returns the internal list itself, so callers' changes affect this holder.
     */
    public List getSubscribingUsers() {
        return m_subscribingUsers;
    }
}
