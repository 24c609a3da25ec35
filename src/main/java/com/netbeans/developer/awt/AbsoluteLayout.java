/*
 * Places each registered component at a fixed position and keeps those positions in one hashtable,
 * which maps a component to its AbsoluteConstraints. Components enter the table only through the
 * constraints form of addLayoutComponent. The size queries and layoutContainer all walk the same
 * table. Where a stored width or height is -1, they use the component's own preferred or minimum
 * size. The container's size is the farthest right and bottom edge reached by any component.
 */
package com.netbeans.developer.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class AbsoluteLayout implements LayoutManager2, Serializable 
{
    static final long           serialVersionUID = -1919857869177070440L;
    public                      AbsoluteLayout   ( )                                    {                                                                           }
    /**
     * Always throws, so a component added with only a name is never placed.
     */
    public  void                addLayoutComponent ( String name, Component component ){ throw new IllegalArgumentException ( );                                      }
    /**
     * Dropping the entry removes the component from every size calculation and from layout.
     */
    public  void                removeLayoutComponent ( Component component )           { constraints.remove ( component );                                         }
    public  Dimension           preferredLayoutSize ( Container target )
    {
        int                     width, height;
        int                     maxWidth, maxHeight;
        // Starting at zero makes an empty table give 0x0.
        maxWidth = maxHeight = 0;
        for ( Enumeration en = constraints.keys ( ); en.hasMoreElements ( ); )
        {
            Component comp = (Component)en.nextElement ( );
            AbsoluteConstraints c = (AbsoluteConstraints)constraints.get ( comp );
            Dimension compSize = comp.getPreferredSize ( );
            width  = c.getWidth  ( );
            height = c.getHeight ( );
            // A stored -1 means the component's own size is used. For example, height -1 with a
            // preferred height of 20 gives 20.
            if ( width == -1 )
                width = compSize.width;
            if ( height == -1 )
                height = compSize.height;
            // Components at (10,5) sized 30 by a -1 height with preferred height 20, and at (0,40)
            // sized 15x10, give 40x50.
            if ( (c.x + width) > maxWidth )
                maxWidth = c.x + width;
            if ( (c.y + height) > maxHeight )
                maxHeight = c.y + height;
        }
        return  new Dimension(maxWidth,maxHeight);
    }
    /**
     * Same walk as preferredLayoutSize, but -1 dimensions are filled from getMinimumSize.
     */
    public  Dimension           minimumLayoutSize ( Container target )
    {
        int                     width, height;
        int                     maxWidth, maxHeight;
        maxWidth = maxHeight = 0;
        for ( Enumeration en = constraints.keys ( ); en.hasMoreElements ( ); )
        {
            Component comp = (Component)en.nextElement ( );
            AbsoluteConstraints c = (AbsoluteConstraints)constraints.get ( comp );
            Dimension compSize = comp.getMinimumSize ( );
            width  = c.getWidth  ( );
            height = c.getHeight ( );
            if ( width == -1 )
                width = compSize.width;
            if ( height == -1 )
                height = compSize.height;
            if ( (c.x + width) > maxWidth )
                maxWidth = c.x + width;
            if ( (c.y + height) > maxHeight )
                maxHeight = c.y + height;
        }
        return  new Dimension(maxWidth,maxHeight);
    }
    /**
     * Sets bounds only for components in the table. The target's size and insets are not read, so
     * each component keeps its stored position whatever the container size is.
     */
    public  void                layoutContainer ( Container target )
    {
        int                     width, height;
        for ( Enumeration en = constraints.keys ( ); en.hasMoreElements ( ); )
        {
            Component comp = (Component)en.nextElement ( );
            AbsoluteConstraints c = (AbsoluteConstraints)constraints.get ( comp );
            Dimension compSize = comp.getPreferredSize ( );
            width  = c.getWidth  ( );
            height = c.getHeight ( );
            if( width == -1 )
                width = compSize.width;
            if( height == -1 )
                height = compSize.height;
            comp.setBounds(c.x,c.y,width,height);
        }
    }
    public  void                addLayoutComponent  ( Component component, Object constraints )
    {
        // A null constraints value also fails instanceof and is rejected.
        if ( !(constraints instanceof AbsoluteConstraints) )
            throw new IllegalArgumentException();
        // Adding the same component again replaces its earlier constraints.
        this.constraints.put(component,constraints);
    }
    public  Dimension           maximumLayoutSize   ( Container target )                { return new Dimension ( Integer.MAX_VALUE, Integer.MAX_VALUE );                        }
    public  float               getLayoutAlignmentX ( Container target )                { return 0.0f;                                                                          }
    public  float               getLayoutAlignmentY ( Container target )                { return 0.0f;                                                                          }
    /**
     * Nothing is cached, because the sizes are recomputed on every call, so there is nothing to
     * clear.
     */
    public  void                invalidateLayout    ( Container target )                {                                                                                       }
    /**
     * Keys are components and values are AbsoluteConstraints. It is protected, so subclasses can
     * reach the table.
     */
    protected Hashtable         constraints = new Hashtable ( );
}
