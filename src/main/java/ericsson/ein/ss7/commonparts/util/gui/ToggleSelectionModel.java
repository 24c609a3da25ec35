/*
 * List selection model in which clicking an already selected row deselects it instead of selecting
 * it again.
 */
package ericsson.ein.ss7.commonparts.util.gui;

import javax.swing.DefaultListSelectionModel;

class ToggleSelectionModel extends DefaultListSelectionModel 
{
    /**
     * Set by the first selection call of a gesture and cleared when adjusting ends, so dragging
     * over selected rows does not deselect them.
     */
    boolean gestureStarted = false;

    // Clicking an already selected index at the start of a gesture deselects it
    public void setSelectionInterval( int index0, int index1 ) 
    {
		if( isSelectedIndex( index0 ) && !gestureStarted ) {
		    super.removeSelectionInterval(index0, index1);
		} else {
		    super.setSelectionInterval(index0, index1);
		}
		gestureStarted = true;
    }

    public void setValueIsAdjusting(boolean isAdjusting) 
    {
		if( !isAdjusting ) {
	    	gestureStarted = false;
		}
		super.setValueIsAdjusting( isAdjusting );
    }
}
