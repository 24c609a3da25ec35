package ericsson.ein.ss7.commonparts;

import java.util.Collection;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is similar to java.util.Map with following 
 * differences: <ul>
 *  <li>This class maps to value not just users but couples of user-instanceId.
 *  <li> All methods connected with sets are done with java.util.SortedSet
 * object.
 * </ul>
 * @see UserInstance
 */
public final class UserInstanceMap {

    private final Hashtable m_struct;

    public UserInstanceMap() {
        m_struct = new Hashtable();
    }

    public UserInstanceMap(int initialCapacity) {
        m_struct = new Hashtable(initialCapacity);
    }

    /**
     * A pair with an existing key replaces the old value; Hashtable rejects null values.
     */
    public void add(int user, int instanceId, Object value) {
        Integer key = getKey(user, instanceId);
        m_struct.put(key, value);
    }

    /**
	 * Returns sorted set of all stored values.
	 */
    public SortedSet getAllUsers() {
        Collection values = m_struct.values();
        // Values must be mutually Comparable or TreeSet throws ClassCastException. Values equal by
        // compareTo appear only once.
        return new TreeSet(values);
    }

    public void remove(int user, int instanceId) {
        Integer key = getKey(user, instanceId);
        m_struct.remove(key);
    }

    public Object get(int user, int instanceId) {
        Integer key = getKey(user, instanceId);
        return m_struct.get(key);
    }

    public int size() {
        return m_struct.size();
    }

    public boolean isEmpty() {
        return (size() == 0);
    }

    private Integer getKey(int user, int instanceId) {
        // Pairs are stored under one int key, so lookups rely on getUserKey giving the same key
        // for the same pair.
        int key = CpMessageUser.getUserKey(user, instanceId);
        return new Integer(key);
    }
}
