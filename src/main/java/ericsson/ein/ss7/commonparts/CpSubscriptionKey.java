/*
 * Immutable key for a user id and instance pair, whose hash and equality come from
 * CpMessageUser.getUserKey.
 */
package ericsson.ein.ss7.commonparts;

public final class CpSubscriptionKey {
	
	final private int m_userId;
	final private int m_instance;

	public CpSubscriptionKey(int userId, int instance) {
		m_userId = userId;
		m_instance = instance;
	}

	public String toString() {
		return new StringBuffer("CpSubscriptionKey[").append(m_userId)
				.append("_").append(m_instance).append("]").toString();
	}
	
	public int hashCode() {
		return getKey(m_userId, m_instance);
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof CpSubscriptionKey)) {
			return false;
		} else {
			// Equality is decided only by the derived int, so two keys are equal whenever
			// getUserKey maps their pairs to the same value.
			return this.hashCode() == ((obj).hashCode());
		}
	}
	
	static int getKey(int userId, int instance) {
		return CpMessageUser.getUserKey(userId, instance);
	}
}
