package ericsson.ein.ss7.commonparts.util;

public class XIdCounter implements XId {
    /**
     * Ids run from yFrom to yMax inclusive; m_yIdMax is the exclusive bound, used as the modulus.
     */
    public XIdCounter(final int yFrom, final int yMax, final int xId) {
        this.m_xId = xId;
        m_yFrom = yFrom;

        m_yIdMax = yMax + 1;

        m_yIdCounter = m_yFrom;
    }

    //This method is absolutely not thread safe - requires outer synchronization
    public int getNewYId() {
        // Cycles through yFrom..yMax: with 5 and 7 it returns 5, 6, 7, 5, and so on.
        int yId = m_yIdCounter;
        m_yIdCounter++;
        // At the bound the modulus gives 0, which the next check lifts to m_yFrom.
        m_yIdCounter = m_yIdCounter % m_yIdMax;
        if (m_yIdCounter < m_yFrom) {
            m_yIdCounter = m_yFrom;
        }
        // A counter that is not past the returned id means it has just wrapped.
        if (m_yIdCounter <= yId) {
            m_wrapped = true;
        }
        return yId;
    }

    public int getXId() {
        return m_xId;
    }

    public void setXId(final int xId) {
        this.m_xId = xId;
    }

    /**
     * Ids are never freed; they come back only when the counter wraps.
     */
    public void releaseYId(final int yId) {
    }

    public boolean contains(final int yId) {
        // If contains(i) returns true it does not guarantee that getNewYId() returns i
        return ((yId >= m_yFrom) && (yId < (m_wrapped ? m_yIdMax : m_yIdCounter)));
    }


    private int m_xId;

    private int m_yFrom;
    private int m_yIdMax;
    //Next Id to be returned in the getNewYId method
    private int m_yIdCounter;
    //Set once the counter has wrapped: every id from m_yFrom up to the maximum was handed out
    private boolean m_wrapped;
}
