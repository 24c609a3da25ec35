/*
 * Holds one component's position and size as public fields. The single constructor sets all four,
 * so the -1 defaults for width and height only remain if a caller passes -1 itself.
 */
package com.netbeans.developer.awt;

import java.io.Serializable;

/** The position and size of a component in an AbsoluteLayout; a size of -1 means the preferred size. */
public class AbsoluteConstraints implements Serializable
{
    /**
     * Fixed stream version id, so that serialized instances keep matching this class while its
     * fields keep their shape.
     */
    static final long           serialVersionUID = 5261460716622152494L;
    public  int                 x;
    public  int                 y;
    public  int                 width  = -1;
    public  int                 height = -1;
    public                      AbsoluteConstraints ( int x, int y, int width, int height ) { this.x = x; this.y = y; this.width = width; this.height = height; }
    public  int                 getWidth   ( )                                          { return width;                                                             }
    public  int                 getHeight  ( )                                          { return height;                                                            }
}
