/*
 * Keeps the ports allowed for use as a set of ranges and a set of single ports. Both sets stay
 * null until something is added. Adding a range merges it with overlapping ranges and then drops
 * single ports the ranges now cover. A single port already inside a range is not stored. The
 * getters return the internal sets themselves, which may be null.
 */
package ericsson.ein.ss7.commonparts.config.net;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holding ports that have been issued as allowed to use by an ss7 application.
 *
 * set port
 *   if inserting a port that is already beeing represented by a set port
 *      then simply ignore re-setting
 *
 * set port range
 *   if range conflicts with some existing range
 *      then representations must be replaced
 *   else range can be inserted in the range registry with no loss
 */
public final class AllowedMappedPorts
{

    /***********************************************************************
     * constructor
     ***********************************************************************/

    public AllowedMappedPorts()
    {

    }



    /***********************************************************************
     * add ranged port
     ***********************************************************************/

    public void addRangedPorts(AllowedRangedPorts newAllowedRange)
    {
	// The first range ever added goes in unchanged, since there is nothing to merge with.
	if (null == m_rangedPortList)
	    m_rangedPortList = new HashSet();
	if (m_rangedPortList.isEmpty()) {
	    m_rangedPortList.add(newAllowedRange);
	} else {
	    // One pass over the existing ranges decides whether the new range is stored. The new
	    // range's bounds are reread each iteration, so a widening done by one merge affects later
	    // comparisons.
	    boolean needToAddNewRange = false;
	    for (Iterator it = m_rangedPortList.iterator(); it.hasNext();) {
		AllowedRangedPorts existingPortRange = (AllowedRangedPorts) it.next();
		int foundRangeStart = existingPortRange.getPortRangeStart();
		int foundRangeEnd = existingPortRange.getPortRangeEnd();
		int newRangeStart = newAllowedRange.getPortRangeStart();
		int newRangeEnd = newAllowedRange.getPortRangeEnd();

		if (newRangeStart >= foundRangeStart && newRangeStart <= foundRangeEnd 
		    && newRangeEnd >= foundRangeStart && newRangeEnd <= foundRangeEnd) {
		    // new range is already represented by the found 
		    // registered range
		    needToAddNewRange = false;
		    // The new range lies fully inside an existing one. Example: 12-18 against 10-20 leaves
		    // the set unchanged, even if an earlier iteration had set the flag.
		    break;
		}
		else if (newRangeStart <= foundRangeStart && newRangeStart <= foundRangeEnd
			 && newRangeEnd >= foundRangeStart && newRangeEnd >= foundRangeEnd) {
		    // The new range covers the existing one. Example: 5-30 against 10-20 removes 10-20,
		    // and 5-30 is added after the loop.
		    it.remove();
		    needToAddNewRange = true;
		}
		else if (newRangeStart <= foundRangeStart && newRangeStart <= foundRangeEnd
			 && newRangeEnd >= foundRangeStart && newRangeEnd <= foundRangeEnd) {
		    // The new range overlaps the start of the existing one. Example: 5-15 against 10-20
		    // widens the caller's object to 5-20 and removes 10-20.
		    newAllowedRange.setPortRangeEnd(foundRangeEnd);
		    it.remove();
		    needToAddNewRange = true;
		}
		else if (newRangeStart >= foundRangeStart && newRangeStart <= foundRangeEnd
			 && newRangeEnd >= foundRangeStart && newRangeEnd >= foundRangeEnd) {
		    // The new range overlaps the end of the existing one. Example: 15-30 against 10-20
		    // widens it to 10-30 and removes 10-20.
		    newAllowedRange.setPortRangeStart(foundRangeStart);
		    it.remove();
		    needToAddNewRange = true;
		}
		// if none of the above, the range prolly sits between two
		// ranges, but shall still be added.
		else {
		    // No overlap. Touching ranges are not merged: 21-30 against 10-20 lands here and both
		    // are kept.
		    needToAddNewRange = true;
		}
	    }
	    // The new range is modified before insertion, so its hash, which depends on its bounds, is
	    // final by the time it enters the set.
	    if (needToAddNewRange) 
		m_rangedPortList.add(newAllowedRange);
	}
	// A single port now inside any range is removed, and an emptied single-port set goes back to
	// null.
	if (null != m_singlePortList && false == m_singlePortList.isEmpty()) {
	    for (Iterator iterator = m_singlePortList.iterator(); iterator.hasNext();) {
		AllowedSinglePort singlePort = (AllowedSinglePort) iterator.next();
		if (isPortAvailable(singlePort)) {
		    iterator.remove();
		}
	    }
	    if (m_singlePortList.isEmpty())
		m_singlePortList = null;
	}
	
    }




    /***********************************************************************
     * getRangedPorts
     ***********************************************************************/

    public Set getRangedPorts()
    {
	// May be null when no range has been added.
	return m_rangedPortList;
    }

    

    /***********************************************************************
     * add single port
     ***********************************************************************/
    
    public void addSinglePort(AllowedSinglePort port)
    {
	// A port covered by a range is ignored, and equal ports collapse in the set through
	// AllowedSinglePort's equals.
	if (isPortAvailable(port) == false) {
	    if (null == m_singlePortList)
		m_singlePortList = new HashSet();
	    m_singlePortList.add(port);
	}
    }



    /***********************************************************************
     * getSinglePorts
     ***********************************************************************/

    public Set getSinglePorts()
    {
	return m_singlePortList;
    }


    /***********************************************************************
     * getAllPorts
     ***********************************************************************/

    public Set getAllPorts()
    {
	// Returns a new set that merges both kinds, or null when neither set holds anything.
	Set set = null;
	int setLength = 0;
	if (null != m_singlePortList)
	    setLength += m_singlePortList.size();
	if (null != m_rangedPortList)
	    setLength += m_rangedPortList.size();
	if (setLength > 0) {
	    set = new HashSet(setLength);
	    if (null != m_singlePortList)
		set.addAll(m_singlePortList);
	    if (null != m_rangedPortList)
		set.addAll(m_rangedPortList);
	}
	return set;
    }


    
    /***********************************************************************
     * isPortAvailable
     ***********************************************************************/

    public boolean isPortAvailable(AllowedSinglePort singlePort)
    {
	// Range bounds are inclusive: port 20 is covered by 10-20. Without ranges the answer is always
	// false.
	if(null != m_rangedPortList && false == m_rangedPortList.isEmpty()) {
	    for (Iterator iterator = m_rangedPortList.iterator(); iterator.hasNext();) {
		AllowedRangedPorts range = (AllowedRangedPorts) iterator.next();
		if (singlePort.getPort() >= range.getPortRangeStart() 
		    && singlePort.getPort() <= range.getPortRangeEnd()) {
		    return true;
		}
	    }
	    return false;
	}
	return false;
    }


    /***********************************************************************
     * toString
     ***********************************************************************/

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	// Holds the lock on this object while reading both sets. Each listed entry ends with ", ".
	synchronized(this) {
	    if (null != m_rangedPortList) {
		int setSize = m_rangedPortList.size();
		sb.append(setSize).append(" ranged ports");
		if (setSize > 0) {
		    sb.append(": ");
		    for(Iterator iterator = m_rangedPortList.iterator(); iterator.hasNext();) {
			AllowedRangedPorts ranged = (AllowedRangedPorts) iterator.next();
			sb.append(ranged).append(", ");
		    }
		} else {
		    sb.append(".");
		}
	    }
	    if (null != m_singlePortList) {
		int setSize = m_singlePortList.size();
		sb.append(setSize).append(" single ports ");
		if (setSize > 0) {
		    sb.append(": ");
		    for(Iterator iterator = m_singlePortList.iterator(); iterator.hasNext();) {
			AllowedSinglePort single = (AllowedSinglePort) iterator.next();
			sb.append(single).append(", ");
		    }
		} else {
		    sb.append(".");
		}
	    }
	}
	return sb.toString();
    }
    

    /**
     * Both are created on first use and may be null; they hold AllowedRangedPorts and
     * AllowedSinglePort objects respectively.
     */
    private HashSet m_rangedPortList = null;
    private HashSet m_singlePortList = null;
}
