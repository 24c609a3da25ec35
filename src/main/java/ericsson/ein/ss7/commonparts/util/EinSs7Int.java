/*
 * Mutable int holder used as a hash key, such as a node in EinSs7HashGraph; equality and hash both
 * come from the current value, so the value must not change while an instance is stored as a key.
 */
package ericsson.ein.ss7.commonparts.util;

import java.io.Serializable;

/**
 * <p>
 * Description: Leaf Integer class for the EinSs7HashGraph class. 
 * </p>
 */

public class EinSs7Int implements Serializable
{
    private int m_value;

    public EinSs7Int( int value ) 
    {
        m_value = value ;
    }
    
    public int inc() 
    {
        return ++m_value ;
    }
    
    public int dec() 
    {
        return --m_value ;
    }
    
    public void set( int value ) 
    {
        m_value = value ;
    }
    
    public int get() 
    {
        return m_value ;
    }

    public String toString()
    {
        return ""+m_value ;
    }
    
    public int hashCode()
    {
        return m_value;
    }
    
    public boolean equals( Object obj )
    {
        if ( obj == null )
        {
            return false;
        }
        // Comparing against obj.hashCode() works because hashCode returns m_value; for example,
        // new EinSs7Int(3) equals another EinSs7Int(3), but not Integer 3, which fails the
        // instanceof test.
        return obj instanceof EinSs7Int && m_value == obj.hashCode();
    }
}
